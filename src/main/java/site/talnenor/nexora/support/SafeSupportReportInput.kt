/*
 * Carries the values SafeSupportReport.format prints; the diagnostic counts appear only when both
 * are non-null.
 */
package site.talnenor.nexora.support

data class SafeSupportReportInput(
    val versionName: String,
    val sdkInt: Int,
    val model: String,
    val deviceType: String,
    val tunnelState: String,
    val serverMode: String,
    val activeServer: String?,
    val routingRevision: Long,
    val diagnosticsPassed: Int?,
    val diagnosticsFailed: Int?
)
