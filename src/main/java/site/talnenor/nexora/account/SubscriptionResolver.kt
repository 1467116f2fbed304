/*
 * Checks that an account device slot fits this Android device, waits for its profile if needed,
 * then downloads and caches its subscription. prepare rejects a slot that is missing, inactive, of
 * the wrong type or bound to another hash, and calls awaitReady when the profile is not ready. The
 * subscription URL comes from the device when it is https, otherwise from the API. The text is
 * saved through SecureSubscriptionStore under the session email and device id before prepare
 * returns it.
 */
package site.talnenor.nexora.account

import android.content.Context
import kotlinx.coroutines.delay

object SubscriptionResolver {
    suspend fun prepare(
        context: Context,
        api: NexoraApiClient,
        session: AccountSession,
        selectedDeviceId: String
    ): String {
        // This hash must equal the slot's hwidHash for the slot to be accepted.
        val requestedHash = DeviceIdentity.hash(context)
        val selectedDevice = api.devices(session).firstOrNull {
            it.id == selectedDeviceId
        } ?: throw IllegalStateException("Выбранное устройство больше не найдено в личном кабинете.")

        if (selectedDevice.status != "ACTIVE") {
            throw IllegalStateException("Выбранное устройство неактивно. Выберите другое устройство.")
        }

        val currentDeviceType = DeviceIdentity.deviceType(context)
        if (!isCompatibleAndroidDeviceType(selectedDevice.type, currentDeviceType)) {
            throw IllegalStateException("Выбранный слот не подходит текущему Android-устройству.")
        }

        // A slot with no hash also fails here; the message only tells an unbound slot apart from
        // one bound elsewhere.
        if (selectedDevice.hwidHash != requestedHash) {
            throw IllegalStateException(
                if (selectedDevice.hwidHash.isNullOrBlank()) {
                    "Выбранный слот ещё не привязан. Вернитесь в «Устройства» и нажмите «Привязать»."
                } else {
                    "Выбранное устройство уже привязано к другому телефону или планшету."
                }
            )
        }

        val device = if (selectedDevice.profileReady) {
            selectedDevice
        } else {
            awaitReady(api, session, selectedDeviceId, requestedHash, currentDeviceType)
        }

        // A missing or non-https URL falls back to asking the API for the device's URL.
        val subscriptionUrl = device.subscriptionUrl
            ?.takeIf { it.startsWith("https://") }
            ?: api.deviceSubscriptionUrl(session, device.id)

        val subscription = api.fetchSubscription(subscriptionUrl)

        // Saving under the session email and device id lets a later load with the same pair find
        // this text.
        SecureSubscriptionStore(context).save(
            email = session.email,
            deviceId = device.id,
            subscriptionText = subscription
        )

        return subscription
    }

    /**
     * Polls the device list up to 8 times with 1.5 s between polls, returning as soon as the slot
     * reports profileReady.
     */
    suspend fun awaitReady(
        api: NexoraApiClient,
        session: AccountSession,
        selectedDeviceId: String,
        hwidHash: String,
        currentDeviceType: String
    ): NexoraDevice {
        var lastSelected: NexoraDevice? = null

        repeat(8) {
            // If the slot stops matching on any poll (removed, inactive, other type or rebound),
            // this throws at once without retrying.
            lastSelected = api.devices(session).firstOrNull {
                it.id == selectedDeviceId &&
                    it.status == "ACTIVE" &&
                    isCompatibleAndroidDeviceType(it.type, currentDeviceType) &&
                    it.hwidHash == hwidHash
            } ?: throw IllegalStateException(
                "Привязка устройства не подтверждена сервером."
            )

            if (lastSelected?.profileReady == true) {
                return lastSelected!!
            }

            // The delay also runs after the eighth poll, so all polls together wait 8 × 1.5 = 12 s
            // before giving up.
            delay(1_500)
        }

        throw IllegalStateException(
            if (lastSelected == null) {
                "Выбранное устройство больше не найдено."
            } else {
                "Профиль Android ещё готовится. Повторите подключение через несколько секунд."
            }
        )
    }

    /**
     * A TV accepts ANDROID_TV or ANDROID slots, and any other device accepts only ANDROID, so a
     * phone with an ANDROID_TV slot gets false.
     */
    fun isCompatibleAndroidDeviceType(
        slotType: String,
        currentDeviceType: String
    ): Boolean {
        return if (currentDeviceType == "ANDROID_TV") {
            slotType == "ANDROID_TV" || slotType == "ANDROID"
        } else {
            slotType == "ANDROID"
        }
    }
}
