/*
 * Passes the given device to the supplied QR loader and returns its bytes.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.account.NexoraDevice

internal suspend fun loadOtherDeviceQr(
    onLoadQr: suspend (NexoraDevice) -> ByteArray,
    device: NexoraDevice,
): ByteArray = onLoadQr(device)
