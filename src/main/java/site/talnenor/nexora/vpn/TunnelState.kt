/*
 * Names the four states a tunnel can be in.
 */
package site.talnenor.nexora.vpn

enum class TunnelState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
