/*
 * Records one named diagnostic check: pass or fail, detail text and duration.
 */
package site.talnenor.nexora.vpn

data class DiagnosticCheck(val name: String, val ok: Boolean, val detail: String, val durationMs: Long)
