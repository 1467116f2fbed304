/*
 * Groups diagnostic checks with the egress IP; passed and failed counts are recounted on each
 * read.
 */
package site.talnenor.nexora.vpn

data class DiagnosticsReport(
    val checks: List<DiagnosticCheck>,
    val egressIp: String?,
    val completedAtMs: Long = System.currentTimeMillis(),
) {
    val passed: Int get() = checks.count { it.ok }
    val failed: Int get() = checks.size - passed
}
