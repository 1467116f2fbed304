package site.talnenor.nexora.ui

/**
 * Private at top level, so only this file can create or read these entries.
 */
private data class MoreDestination(
    val label: String,
    val detail: String,
    val destination: String,
    val symbol: String
)
