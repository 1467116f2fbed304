package site.talnenor.nexora.routing

/**
 * An app with a launcher entry, as the Apps screen lists it; packageName is what bypassPackages holds.
 */
data class LaunchableApp(
    val label: String,
    val packageName: String
)
