/*
 * Publishes the latest diagnostics state as one observable flow, which running, success and fail
 * each replace.
 */
package site.talnenor.nexora.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DiagnosticsBus {
    private val mutableState = MutableStateFlow(DiagnosticsState())
    val state: StateFlow<DiagnosticsState> = mutableState.asStateFlow()

    fun running() {
        mutableState.value = mutableState.value.copy(running = true, error = null)
    }

    fun success(report: DiagnosticsReport) {
        mutableState.value = DiagnosticsState(running = false, report = report, error = null)
    }

    fun fail(error: Throwable) {
        // The previous report is kept, and the error text is the exception message, or its simple
        // class name when the message is null or blank.
        mutableState.value = mutableState.value.copy(
            running = false,
            error = error.message?.takeIf { it.isNotBlank() } ?: error::class.java.simpleName,
        )
    }
}
