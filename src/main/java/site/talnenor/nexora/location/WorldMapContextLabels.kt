/*
 * Greedy label placement in candidate order. Each candidate tries a rectangle right of its point,
 * then left, keeping the first that stays inside the viewport's inset area and clears every used
 * rectangle. Kept rectangles join the used list, so earlier candidates win contested space.
 */
package site.talnenor.nexora.location

/** Places context labels beside their points without overlapping occupied areas. */
object WorldMapContextLabels {
    fun select(
        candidates: List<WorldMapContextCandidate>,
        viewport: WorldMapViewport,
        occupied: List<WorldMapLabelRect>,
        gap: Float,
        limit: Int = 16,
    ): List<WorldMapContextLabel> {
        val output = mutableListOf<WorldMapContextLabel>()
        val used = occupied.toMutableList()
        candidates.forEach { candidate ->
            if (output.size >= limit.coerceIn(0, 20)) return@forEach
            val p = candidate.point
            // Blank names, non-finite or out-of-content points and non-positive sizes get no
            // label.
            if (candidate.name.isBlank() ||
                !p.x.isFinite() || !p.y.isFinite() ||
                p.x !in viewport.left..(viewport.width - viewport.right) ||
                p.y !in viewport.top..(viewport.height - viewport.bottom) ||
                candidate.width <= 0f || candidate.height <= 0f
            ) return@forEach
            listOf(
                WorldMapLabelRect(p.x + gap, p.y - candidate.height / 2f, candidate.width, candidate.height),
                WorldMapLabelRect(p.x - gap - candidate.width, p.y - candidate.height / 2f, candidate.width, candidate.height),
            ).firstNotNullOfOrNull { rect ->
                if (!(rect.x >= viewport.left) || !(rect.right <= viewport.width - viewport.right) ||
                    !(rect.y >= viewport.top) || !(rect.bottom <= viewport.height - viewport.bottom)
                ) return@firstNotNullOfOrNull null
                if (used.any { it.intersects(rect, gap) }) return@firstNotNullOfOrNull null
                if (used.any { it.contains(p) }) return@firstNotNullOfOrNull null
                rect
            }?.let { rect ->
                output += WorldMapContextLabel(candidate, rect)
                used += rect
            }
        }
        return output
    }

    /**
     * Both rectangles are widened by gap, so boxes closer than gap count as overlapping; exactly
     * gap apart does not.
     */
    private fun WorldMapLabelRect.intersects(other: WorldMapLabelRect, gap: Float): Boolean =
        x < other.right + gap && other.x < right + gap &&
            y < other.bottom + gap && other.y < bottom + gap
}
