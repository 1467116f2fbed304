/*
 * Immutable orbit item: a label, an optional value text, an active flag and an optional click
 * handler.
 */
package site.talnenor.nexora.ui

data class AiOrbitNode(
    val label: String,
    val value: String = "",
    val active: Boolean = false,
    val onClick: (() -> Unit)? = null,
)
