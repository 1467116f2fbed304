/*
 * Holds the byte counts of a download and derives a 0–1 fraction and a 0–100 percent from them.
 */
package site.talnenor.nexora.update

import kotlin.ranges.coerceIn

data class UpdateDownloadProgress(
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0
) {
    /**
     * A total of 0 or below gives 0. For example, 150 of 100 bytes is clamped to 1.0.
     */
    val fraction: Float
        get() = if (totalBytes <= 0) 0f else
            (downloadedBytes.toDouble() / totalBytes.toDouble())
                .coerceIn(0.0, 1.0)
                .toFloat()

    /**
     * toInt truncates, so a fraction of 0.999 gives 99, not 100.
     */
    val percent: Int
        get() = (fraction * 100f).toInt().coerceIn(0, 100)
}
