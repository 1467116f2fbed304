/*
 * Identifies a server by its label-list index, label and host.
 */
package site.talnenor.nexora.location

data class MapServerIdentity(
    val index: Int,
    val label: String,
    val host: String,
)
