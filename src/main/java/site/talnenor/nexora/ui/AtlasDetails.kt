/*
 * Pairs one border outline path with the atlas city list.
 */
package site.talnenor.nexora.ui

import androidx.compose.ui.graphics.Path

internal data class AtlasDetails(
    val borders: Path,
    val cities: List<AtlasCity>
)
