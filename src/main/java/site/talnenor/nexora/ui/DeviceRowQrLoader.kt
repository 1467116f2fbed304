/*
 * Fetches QR bytes through a caller-supplied loader, decodes them into a Compose bitmap and
 * reveals it, with the loading flag raised during the call and any failure shown as one fixed
 * retry message.
 */
package site.talnenor.nexora.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun loadDeviceRowQr(
    onLoadQr: suspend () -> ByteArray,
    qrLoading: MutableState<Boolean>,
    qrError: MutableState<String?>,
    qrBitmap: MutableState<ImageBitmap?>,
    showQr: MutableState<Boolean>,
) {
    qrLoading.value = true
    qrError.value = null
    try {
        val bytes = onLoadQr()
        // decodeByteArray returns null for undecodable bytes, and error() throws so the catch
        // handles it like a load failure.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            ?: error("QR не распознан")
        qrBitmap.value = bitmap
        showQr.value = true
    } catch (e: Throwable) {
        qrError.value = "Не удалось загрузить QR. Повторите."
    } finally {
        qrLoading.value = false
    }
}
