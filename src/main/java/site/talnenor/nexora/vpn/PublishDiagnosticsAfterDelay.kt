/*
 * Waits 2.5 seconds, then runs and publishes traffic diagnostics, ignoring any failure.
 */
package site.talnenor.nexora.vpn

import kotlinx.coroutines.delay

internal suspend fun publishDiagnosticsAfterDelay() {
    delay(2_500)
    runCatching {
        TrafficDiagnostics.runAndPublish()
    }
}
