package site.talnenor.nexora.location

import kotlin.math.max

/** Places the pins' callouts inside the viewport's content area without overlapping each other. */
object WorldMapLabels {
    /**
     * One rect per pin, in pin order. Each pin tries above, below, right and left of itself, then
     * the content corners; a spot that keeps [gap] from earlier rects and covers no pin wins, then
     * one that only keeps the gap, so earlier pins win space. When a pin finds no spot, all labels
     * are spread side by side along the content top in the pins' left-to-right order instead.
     */
    fun place(
        pins: List<WorldMapScreenPoint>,
        widths: List<Float>,
        heights: List<Float>,
        viewport: WorldMapViewport,
        gap: Float,
    ): List<WorldMapLabelRect> {
        val maxX = viewport.left + viewport.contentWidth
        val maxY = viewport.top + viewport.contentHeight
        val sizes = pins.indices.map {
            WorldMapLabelRect(0f, 0f, (widths.getOrNull(it) ?: 1f).coerceIn(1f, viewport.contentWidth), (heights.getOrNull(it) ?: 1f).coerceIn(1f, viewport.contentHeight))
        }
        // Moves the rect's top-left corner to (x, y), kept inside the content area.
        fun WorldMapLabelRect.at(x: Float, y: Float) = copy(
            x = x.coerceIn(viewport.left, max(viewport.left, maxX - width)),
            y = y.coerceIn(viewport.top, max(viewport.top, maxY - height)),
        )
        val placed = mutableListOf<WorldMapLabelRect>()
        pins.forEachIndexed { index, pin ->
            val rect = sizes[index]
            val options = listOf(
                rect.at(pin.x - rect.width / 2f, pin.y - gap - rect.height),
                rect.at(pin.x - rect.width / 2f, pin.y + gap),
                rect.at(pin.x + gap, pin.y - rect.height / 2f),
                rect.at(pin.x - gap - rect.width, pin.y - rect.height / 2f),
                rect.at(viewport.left, viewport.top),
                rect.at(maxX, viewport.top),
                rect.at(viewport.left, maxY),
                rect.at(maxX, maxY),
            )
            val free = options.filter { option -> placed.none { it.overlaps(option, gap) } }
            placed += free.firstOrNull { option -> pins.none(option::contains) } ?: free.firstOrNull() ?: run {
                val space = (viewport.contentWidth - sizes.map { it.width }.sum()) / (pins.size - 1).coerceAtLeast(1)
                var x = viewport.left
                val spread = pins.indices.sortedBy { pins[it].x }.associateWith { i ->
                    sizes[i].at(x, viewport.top).also { x += it.width + space }
                }
                return pins.indices.map(spread::getValue)
            }
        }
        return placed
    }

    private fun WorldMapLabelRect.overlaps(other: WorldMapLabelRect, gap: Float): Boolean =
        x < other.right + gap && other.x < right + gap && y < other.bottom + gap && other.y < bottom + gap
}
