/*
 * Declares the two ServerMode values, AUTO and MANUAL, with no further state.
 */
package site.talnenor.nexora.vpn

enum class ServerMode { AUTO, MANUAL }
