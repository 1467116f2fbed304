/*
 * Bundles a label, icon, selection flag and click callback into one value.
 */
package site.talnenor.nexora.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class AiDestination(
    val label: String,
    val icon: ImageVector,
    val selected: Boolean,
    val onClick: () -> Unit,
)
