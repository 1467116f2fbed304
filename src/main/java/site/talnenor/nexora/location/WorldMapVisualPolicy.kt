package site.talnenor.nexora.location

/** Sizes and fades of the world map that depend on font scale or zoom. */
object WorldMapVisualPolicy {
    /** The footer: one 12sp line plus 5dp padding above and below, with 2dp slack. */
    fun footerHeightDp(fontScale: Float): Float = 12f * fontScale + 12f

    /** A callout before it is measured: 6dp padding twice, a 12sp title and an 18sp city line. */
    fun estimatedLabelHeightDp(fontScale: Float): Float = 30f * fontScale + 14f

    /** Fits the 56dp tool row, the footer, one callout and 36dp of slack. */
    fun minimumHeightDp(fontScale: Float): Float =
        56f + footerHeightDp(fontScale) + estimatedLabelHeightDp(fontScale) + 36f

    /**
     * The raster texture is stretched over the land, so it fades out as the map zooms in: 0.30 at
     * zoom 1, gone from zoom 4, where the borders reach full strength.
     */
    fun textureAlpha(zoom: Float): Float = (1f - (zoom - 1f) / 3f).coerceIn(0f, 1f) * 0.30f
}
