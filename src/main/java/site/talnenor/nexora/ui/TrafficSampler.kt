/*
 * Polls device-wide traffic counters every 1.5 seconds and writes running totals, elapsed time and
 * a rolling window of per-interval throughput samples into Compose states. Sampling continues
 * until the counters report negative (unsupported) values or the coroutine is cancelled.
 */
package site.talnenor.nexora.ui

import android.net.TrafficStats
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun sampleTraffic(
    available: MutableState<Boolean>,
    elapsedMs: MutableState<Long>,
    receivedBytes: MutableState<Long>,
    sentBytes: MutableState<Long>,
    samples: MutableState<List<NetworkSample>>
) {
    var lastRx = TrafficStats.getTotalRxBytes()
    var lastTx = TrafficStats.getTotalTxBytes()
    var lastElapsed = SystemClock.elapsedRealtime()
    val firstElapsed = lastElapsed
    // Negative counter values mean the counters are unsupported, and in that case the loop never
    // starts.
    available.value = lastRx >= 0L && lastTx >= 0L

    while (available.value) {
        delay(1_500)
        val nowElapsed = SystemClock.elapsedRealtime()
        val nowRx = TrafficStats.getTotalRxBytes()
        val nowTx = TrafficStats.getTotalTxBytes()
        // If the counters become unsupported mid-run, traffic is marked unavailable and sampling
        // ends.
        if (nowRx < 0L || nowTx < 0L) {
            available.value = false
            return
        }
        // Clamped at zero in case the counters drop between reads.
        val deltaRx = (nowRx - lastRx).coerceAtLeast(0L)
        val deltaTx = (nowTx - lastTx).coerceAtLeast(0L)
        // At least 1 ms so the rate never divides by zero; for example, 1,875,000 bytes over 1,500
        // ms gives 1,875,000*8/1,500,000 = 10 Mbit/s.
        val deltaElapsed = (nowElapsed - lastElapsed).coerceAtLeast(1L)
        // Measured from the first read, not from the previous sample.
        elapsedMs.value = nowElapsed - firstElapsed
        // Totals add onto whatever values the states held when sampling began.
        receivedBytes.value += deltaRx
        sentBytes.value += deltaTx
        // Bytes over a millisecond interval, expressed as megabits per second
        samples.value = (samples.value + NetworkSample(
            elapsedMs.value,
            (deltaRx * 8.0 / (deltaElapsed * 1_000.0)).toFloat(),
            (deltaTx * 8.0 / (deltaElapsed * 1_000.0)).toFloat()
        )).takeLast(60)
        // Baselines advance only after the sample is stored; the window keeps the newest 60
        // samples, roughly 90 seconds.
        lastRx = nowRx
        lastTx = nowTx
        lastElapsed = nowElapsed
    }
}
