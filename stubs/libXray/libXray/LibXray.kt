// Stand-in for the libXray gomobile binding (the Xray core's mobile library), which is not
// available here. Share links are really converted to Xray outbounds; runXray only checks and
// records the config it is given and reports running: it is no proxy core and moves no traffic.
package libXray

import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object LibXray {
    @Volatile var dialerController: DialerController? = null
        private set
    @Volatile var listenerController: DialerController? = null
        private set
    @Volatile var dnsServer: String? = null
        private set
    /** The config of the running core, null when stopped. */
    @Volatile var runningConfig: JSONObject? = null
        private set
    /** The config the core was last started with, kept after stop. */
    @Volatile var lastConfig: JSONObject? = null
        private set

    fun registerDialerController(controller: DialerController) {
        dialerController = controller
    }

    fun registerListenerController(controller: DialerController) {
        listenerController = controller
    }

    fun setDNS(controller: DialerController, server: String) {
        dialerController = dialerController ?: controller
        dnsServer = server
    }

    fun resetDNS() {
        dnsServer = null
    }

    /** Answers `{"apiVersion":3,"method":...,"payload":{...}}` with `{"success":...}` JSON. */
    @Synchronized
    fun invoke(request: String): String = try {
        val root = JSONObject(request)
        val payload = root.optJSONObject("payload") ?: JSONObject()
        val data: Any? = when (val method = root.optString("method")) {
            "convertShareLinksToXrayJson" -> convertShareLinks(payload.getString("text"))
            "runXray" -> run(payload.getString("xrayJson"))
            "stopXray" -> { runningConfig = null; null }
            else -> throw IllegalArgumentException("unknown method: ${method.ifBlank { "(none)" }}")
        }
        JSONObject().put("success", true).also { if (data != null) it.put("data", data) }.toString()
    } catch (error: Exception) {
        JSONObject().put("success", false).put("error", error.message ?: error.javaClass.simpleName).toString()
    }

    private fun run(xrayJson: String): Any? {
        val config = JSONObject(xrayJson)
        require(config.optJSONArray("inbounds") != null) { "xray config has no inbounds" }
        require((config.optJSONArray("outbounds")?.length() ?: 0) > 0) { "xray config has no outbounds" }
        lastConfig = config
        runningConfig = config
        return null
    }

    private fun convertShareLinks(text: String): JSONObject {
        val outbounds = JSONArray()
        // Only vless and trojan lines are converted here, and other schemes such as vmess or ss
        // are dropped without error. The real libXray converter also reads those schemes.
        decodeMaybeBase64(text).lineSequence().map { it.trim() }
            .filter { it.startsWith("vless://") || it.startsWith("trojan://") }
            .forEach { line -> runCatching { outbound(URI(line)) }.getOrNull()?.let(outbounds::put) }
        require(outbounds.length() > 0) { "no valid vless or trojan share link" }
        return JSONObject().put("outbounds", outbounds)
    }

    private fun decodeMaybeBase64(text: String): String {
        if (text.contains("://")) return text
        val compact = text.filterNot(Char::isWhitespace).replace('-', '+').replace('_', '/')
        return runCatching {
            String(Base64.getDecoder().decode(compact.padEnd((compact.length + 3) / 4 * 4, '=')), Charsets.UTF_8)
        }.getOrDefault(text)
    }

    private fun outbound(uri: URI): JSONObject {
        val protocol = uri.scheme
        val host = uri.host?.removePrefix("[")?.removeSuffix("]")?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("share link has no host")
        val port = uri.port.takeIf { it > 0 } ?: 443
        val secret = uri.userInfo?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("share link has no credentials")
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val flow = query["flow"].orEmpty()
        val settings = if (protocol == "vless") {
            val user = JSONObject().put("id", secret).put("encryption", query["encryption"] ?: "none").put("flow", flow).put("level", 0)
            JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user))))
        } else {
            JSONObject().put("servers", JSONArray().put(
                JSONObject().put("address", host).put("port", port).put("password", secret).put("flow", flow).put("level", 0),
            ))
        }
        val network = when (val type = query["type"].orEmpty().ifBlank { "tcp" }) {
            "raw" -> "tcp"
            "splithttp" -> "xhttp"
            else -> type
        }
        val security = query["security"].orEmpty().ifBlank { if (protocol == "trojan") "tls" else "none" }
        val stream = JSONObject().put("network", network).put("security", security)
        val serverName = query["sni"] ?: query["peer"] ?: query["host"] ?: host
        val fingerprint = query["fp"].orEmpty().ifBlank { "chrome" }
        when (security) {
            "tls" -> stream.put("tlsSettings", JSONObject()
                .put("serverName", serverName)
                .put("fingerprint", fingerprint)
                .put("allowInsecure", query["allowInsecure"] == "1" || query["allowInsecure"] == "true")
                .also { tls -> query["alpn"]?.takeIf { it.isNotBlank() }?.let { tls.put("alpn", JSONArray(it.split(','))) } })
            "reality" -> stream.put("realitySettings", JSONObject()
                .put("serverName", serverName)
                .put("fingerprint", fingerprint)
                .put("publicKey", query["pbk"].orEmpty())
                .put("shortId", query["sid"].orEmpty())
                .put("spiderX", query["spx"].orEmpty().ifBlank { "/" }))
        }
        when (network) {
            "ws", "httpupgrade", "xhttp" -> stream.put("${network}Settings", JSONObject()
                .put("path", query["path"].orEmpty().ifBlank { "/" })
                .put("host", query["host"].orEmpty())
                .also { if (network == "xhttp") it.put("mode", query["mode"].orEmpty().ifBlank { "auto" }) })
            "grpc" -> stream.put("grpcSettings", JSONObject()
                .put("serviceName", query["serviceName"].orEmpty())
                .put("multiMode", query["mode"] == "multi"))
        }
        val tag = runCatching { decode(uri.rawFragment.orEmpty()) }.getOrDefault(uri.rawFragment.orEmpty()).trim()
        return JSONObject()
            .put("protocol", protocol)
            .put("tag", tag.ifBlank { "$host:$port" })
            .put("settings", settings)
            .put("streamSettings", stream)
    }

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")
}
