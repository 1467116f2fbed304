/*
 * Wraps calls into LibXray for dialer and listener registration, DNS override, share-link
 * conversion, and starting and stopping Xray. Each JSON request carries apiVersion 3, a method
 * name and a payload, and goes through invoke, which parses the response and throws unless it
 * reports success.
 */
package site.talnenor.nexora.vpn

import libXray.DialerController
import libXray.LibXray
import org.json.JSONObject

object XrayRuntime {

    fun registerController(controller: DialerController) {
        // The same controller is registered for both outgoing dialers and listeners.
        LibXray.registerDialerController(controller)
        LibXray.registerListenerController(controller)
    }

    fun setDns(controller: DialerController, server: String) {
        LibXray.setDNS(controller, server)
    }

    fun resetDns() {
        LibXray.resetDNS()
    }

    fun convertSubscription(subscriptionText: String): JSONObject {
        val request = JSONObject()
            .put("apiVersion", 3)
            .put("method", "convertShareLinksToXrayJson")
            .put("payload", JSONObject().put("text", subscriptionText))
        val response = invoke(request)
        // Only the response's 'data' object is returned.
        return response.getJSONObject("data")
    }

    fun start(xrayJson: String) {
        val request = JSONObject()
            .put("apiVersion", 3)
            .put("method", "runXray")
            .put("payload", JSONObject().put("xrayJson", xrayJson))
        invoke(request)
    }

    fun stop() {
        val request = JSONObject()
            .put("apiVersion", 3)
            .put("method", "stopXray")
            .put("payload", JSONObject())
        invoke(request)
    }

    private fun invoke(request: JSONObject): JSONObject {
        val response = JSONObject(LibXray.invoke(request.toString()))
        // A missing 'success' flag counts as failure. A blank or absent error text falls back to a
        // generic message.
        if (!response.optBoolean("success", false)) {
            throw IllegalStateException(response.optString("error").takeIf(String::isNotBlank) ?: "Xray operation failed")
        }
        return response
    }
}
