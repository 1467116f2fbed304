/*
 * Snapshot of diagnostics: whether running, the last report, and error text.
 */
package site.talnenor.nexora.vpn

data class DiagnosticsState(
    val running: Boolean = false,
    val report: DiagnosticsReport? = null,
    val error: String? = null,
)
