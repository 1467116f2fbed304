/*
 * Hands the selected device to the supplied QR loader, returning its bytes unchanged.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.account.NexoraDevice

internal suspend fun loadSelectedDeviceQr(
    onLoadQr: suspend (NexoraDevice) -> ByteArray,
    selectedDevice: NexoraDevice,
): ByteArray = onLoadQr(selectedDevice)
