/*
 * Builds a plain-text diagnostics report from a SafeSupportReportInput, with one labelled line per
 * field in a fixed order, and ends with a privacy line that has no trailing newline.
 */
package site.talnenor.nexora.support

object SafeSupportReport {
    fun format(input: SafeSupportReportInput) = buildString {
        appendLine("NEXORA diagnostics")
        appendLine("Version: ${input.versionName}")
        appendLine("Android SDK: ${input.sdkInt}")
        // The model and active server names are cut to 80 characters, and a null server prints as
        // unknown.
        appendLine("Device: ${input.model.take(80)}")
        appendLine("Type: ${input.deviceType}")
        appendLine("VPN state: ${input.tunnelState}")
        appendLine("Server mode: ${input.serverMode}")
        appendLine("Active server: ${input.activeServer?.take(80) ?: "unknown"}")
        appendLine("Smart-RU revision: ${input.routingRevision}")
        // Counts are printed only when both are non-null; if either is missing, the report says
        // not run.
        if (input.diagnosticsPassed != null && input.diagnosticsFailed != null) {
            appendLine("Diagnostics: ${input.diagnosticsPassed} passed, ${input.diagnosticsFailed} failed")
        } else {
            appendLine("Diagnostics: not run")
        }
        append("Privacy: account e-mail, device IDs, subscription URLs, tokens and egress IP are omitted.")
    }
}
