/*
 * Samples the device-wide received and sent byte counters every 1.5 s inside produceState and
 * turns each interval's byte delta into a download/upload pair in Mbit/s. The composable shows
 * both rates side by side, with a dash until the first sample arrives or after the counters become
 * unavailable.
 */
package site.talnenor.nexora.ui

import android.net.TrafficStats
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.util.Locale
import site.talnenor.nexora.ui.theme.NexoraMuted

// Живые входящая/исходящая скорость интернета устройства через TrafficStats:
// дельта байт за интервал → Мбит/с (×8 бит, /1_000_000 за секунду).
@Composable
fun AiNetworkRates() {
    // Выборка каждые 1.5с; если статистика недоступна, значение сбрасывается в null.
    val rates by produceState<Pair<Double, Double>?>(initialValue = null) {
        var prevRx = TrafficStats.getTotalRxBytes()
        var prevTx = TrafficStats.getTotalTxBytes()
        var prevT = SystemClock.elapsedRealtime()
        // A negative counter means the statistics are unsupported, so sampling stops before the
        // loop and the rates stay null.
        if (prevRx < 0L || prevTx < 0L) return@produceState
        while (true) {
            delay(1500)
            val rx = TrafficStats.getTotalRxBytes()
            val tx = TrafficStats.getTotalTxBytes()
            if (rx < 0L || tx < 0L) {
                value = null
                return@produceState
            }
            val now = SystemClock.elapsedRealtime()
            // The 1 ms floor keeps the rate division from dividing by zero.
            val dt = (now - prevT).coerceAtLeast(1L)
            // dt is in milliseconds, so bytes × 8 / (dt × 1000) gives Mbit/s; for example,
            // 1,500,000 bytes over 1500 ms is 8.0 Mbit/s. A counter that went down gives 0 rather
            // than a negative rate.
            val downMbps = (rx - prevRx).coerceAtLeast(0L) * 8.0 / (dt * 1000.0)
            val upMbps = (tx - prevTx).coerceAtLeast(0L) * 8.0 / (dt * 1000.0)
            value = downMbps to upMbps
            // Moves the baseline forward so the next sample measures only the following interval.
            prevRx = rx; prevTx = tx; prevT = now
            if (prevRx < 0L || prevTx < 0L) return@produceState
        }
    }

    // Null shows as a dash, and the decimal separator follows the default locale.
    fun formatRate(mbps: Double?) = mbps?.let { "%.1f Мбит/с".format(Locale.getDefault(), it) } ?: "—"

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Скорость сети устройства", color = NexoraMuted, fontSize = 11.sp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row width evenly between the two metrics.
            AiMetric("↓ Загрузка", formatRate(rates?.first), Modifier.weight(1f))
            AiMetric("↑ Отдача", formatRate(rates?.second), Modifier.weight(1f), active = true)
        }
    }
}
