/*
 * Camera math for a world map that wraps horizontally. It turns normalized world points into
 * screen positions and builds new cameras for panning, zooming around a focus point and fitting a
 * set of points. Every new camera goes through normalized, which clamps zoom, wraps x, keeps the
 * view inside the map vertically and snaps minimum zoom back to WORLD. Cameras never change; each
 * operation returns a new instance, or this when the input is not finite.
 */
package site.talnenor.nexora.location

import kotlin.math.min

/**
 * Immutable map camera.
 *
 * [centerX] is normalized 0..1 and wraps around horizontally.
 * [centerY] is normalized 0..1.
 * [zoom] ranges from [MIN_ZOOM], which shows the whole world, to [MAX_ZOOM].
 */
data class WorldMapCamera(
    val centerX: Float = 0.5f,
    val centerY: Float = 0.5f,
    val zoom: Float = MIN_ZOOM,
) {
    /**
     * shortestDelta keeps a point drawn on the nearer side of the seam: with centerX 0.9 and
     * point.x 0.1, the raw -0.8 becomes +0.2, so the point lands right of the anchor.
     */
    fun project(point: WorldMapPoint, viewport: WorldMapViewport): WorldMapScreenPoint {
        val dx = shortestDelta(point.x - centerX)
        val dy = point.y - centerY
        return WorldMapScreenPoint(
            x = viewport.anchorX + dx * viewport.worldWidth * zoom,
            y = viewport.anchorY + dy * viewport.worldHeight * zoom,
        )
    }

    fun panBy(dx: Float, dy: Float, viewport: WorldMapViewport): WorldMapCamera {
        // Rejecting non-finite drags keeps NaN out of the camera. Pixels divided by
        // worldWidth*zoom become normalized units, subtracted because content moving right means
        // the center moves left.
        if (dx.isNaN() || dy.isNaN() || dx.isInfinite() || dy.isInfinite()) return this
        return normalized(
            x = centerX - dx / (viewport.worldWidth * zoom),
            y = centerY - dy / (viewport.worldHeight * zoom),
            targetZoom = zoom,
            viewport = viewport,
        )
    }

    fun zoomBy(
        factor: Float,
        viewport: WorldMapViewport,
        focus: WorldMapScreenPoint = WorldMapScreenPoint(viewport.anchorX, viewport.anchorY),
    ): WorldMapCamera {
        // Zero, negative or non-finite factors and a non-finite focus leave the camera unchanged.
        if (factor.isNaN() || factor.isInfinite() || factor <= 0f ||
            focus.x.isNaN() || focus.x.isInfinite() ||
            focus.y.isNaN() || focus.y.isInfinite()
        ) {
            return this
        }

        val targetZoom = (zoom * factor).coerceIn(MIN_ZOOM, MAX_ZOOM)
        val offsetX = focus.x - viewport.anchorX
        val offsetY = focus.y - viewport.anchorY

        // Shifts the center so the world point under focus stays put. With worldWidth 1000, a 200
        // px offset and zoom 1→2, x moves by 0.2*(1-0.5)=0.1. Clamping in normalized can still
        // move it.
        return normalized(
            x = centerX + offsetX / viewport.worldWidth * (1f / zoom - 1f / targetZoom),
            y = centerY + offsetY / viewport.worldHeight * (1f / zoom - 1f / targetZoom),
            targetZoom = targetZoom,
            viewport = viewport,
        )
    }

    companion object {
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 14f

        /**
         * normalized returns this whenever zoom reaches MIN_ZOOM, so any center is dropped at
         * full-world zoom.
         */
        val WORLD = WorldMapCamera()

        fun fit(
            points: List<WorldMapPoint>,
            viewport: WorldMapViewport,
            horizontalMargin: Float = 0f,
            verticalMargin: Float = 0f,
        ): WorldMapCamera {
            val clean = points.filter {
                it.x.isFinite() && it.y.isFinite() && it.x in 0f..1f && it.y in 0f..1f
            }
            if (clean.isEmpty()) return WORLD

            // Span the points along the shortest horizontal arc: the widest gap
            // between sorted x positions is left outside the view.
            val sorted = clean.map { it.x.wrap01() }.sorted()
            var seamStart = sorted.first()
            var widestGap = -1f
            // Each gap runs to the next sorted x; the last wraps to first+1. For xs 0.1, 0.8, 0.9
            // the gaps are 0.7, 0.1 and 0.2, so seamStart is 0.8, seamSize 0.3 and the center
            // 0.95. Strict > keeps the first of equal gaps. A single point gives gap 1 and
            // seamSize 0.
            sorted.indices.forEach { index ->
                val next = if (index == sorted.lastIndex) sorted.first() + 1f else sorted[index + 1]
                val gap = next - sorted[index]
                if (gap > widestGap) {
                    widestGap = gap
                    seamStart = next.wrap01()
                }
            }
            val seamSize = (1f - widestGap).coerceAtLeast(0f)
            val top = clean.minOf { it.y }
            val bottom = clean.maxOf { it.y }
            // Margins apply to both sides; the floor of 1 keeps the zoom positive when margins
            // exceed the content.
            val availableWidth = (viewport.contentWidth - horizontalMargin * 2f).coerceAtLeast(1f)
            val availableHeight = (viewport.contentHeight - verticalMargin * 2f).coerceAtLeast(1f)
            // A zero span would divide by zero, so that axis offers MAX_ZOOM and never limits the
            // fit.
            val seamZoom = if (seamSize < 0.000001f) {
                MAX_ZOOM
            } else {
                availableWidth / (viewport.worldWidth * seamSize)
            }
            val ySpan = bottom - top
            val verticalZoom = if (ySpan < 0.000001f) {
                MAX_ZOOM
            } else {
                availableHeight / (ySpan * viewport.worldHeight)
            }
            // The smaller zoom lets both spans fit; the x center may exceed 1 and is wrapped by
            // normalized.
            return normalized(
                x = seamStart + seamSize / 2f,
                y = (top + bottom) / 2f,
                targetZoom = min(seamZoom, verticalZoom).coerceIn(MIN_ZOOM, MAX_ZOOM),
                viewport = viewport,
            )
        }

        private fun normalized(
            x: Float,
            y: Float,
            targetZoom: Float,
            viewport: WorldMapViewport,
        ): WorldMapCamera {
            val z = targetZoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
            if (z == MIN_ZOOM) return WORLD

            // Half the visible height in normalized units. With contentHeight 500, worldHeight 500
            // and z 2 it is 0.25, so y stays in 0.25..0.75. The 0.5 cap keeps the coerceIn range
            // non-empty.
            val halfViewportWorld = viewport.contentHeight / (viewport.worldHeight * z) / 2f
            val usefulHalf = min(0.5f, halfViewportWorld)
            return WorldMapCamera(
                centerX = x.wrap01(),
                centerY = y.coerceIn(usefulHalf, 1f - usefulHalf),
                zoom = z,
            )
        }

        /**
         * Maps differences within -1..1 to -0.5..0.5.
         */
        private fun shortestDelta(value: Float): Float =
            when {
                value > 0.5f -> value - 1f
                value < -0.5f -> value + 1f
                else -> value
            }

        /**
         * Kotlin % keeps the dividend's sign, so -0.25 becomes 0.75 only after adding 1 and taking
         * % again.
         */
        private fun Float.wrap01(): Float = ((this % 1f) + 1f) % 1f
    }
}
