/*
 * Pairs the chosen server mode with a manual node index that defaults to zero.
 */
package site.talnenor.nexora.vpn

data class ServerSelection(
    val mode: ServerMode,
    val manualIndex: Int = 0
)
