/*
 * Checks the world-map geometry. WorldMapCamera fits, zooms, pans and projects points in
 * normalised coordinates whose x wraps at the seam. WorldMapLabels and WorldMapContextLabels place
 * rects inside a viewport's padded content. MapLocationPolicy matches labels and times retries and
 * freshness, and WorldMapProjection turns latitude and longitude into map points. Small viewports
 * keep the expected positions easy to work by hand.
 */
package site.talnenor.nexora

import kotlin.math.abs
import org.junit.Assert.*
import org.junit.Test
import site.talnenor.nexora.location.*
import site.talnenor.nexora.location.WorldMapPoint as P
import site.talnenor.nexora.location.WorldMapScreenPoint as S

class LocationRulesTest {
    /**
     * A 1000 by 500 viewport with no padding, the frame for the camera tests.
     */
    private val world = WorldMapViewport(1000, 500, 0f, 0f, 0f, 0f)

    /**
     * Compares a camera's centre and zoom within 0.001 and prints the camera on failure.
     */
    private fun assertCamera(x: Float, y: Float, zoom: Float, camera: WorldMapCamera) =
        assertTrue("$camera", abs(camera.centerX - x) < 1e-3f && abs(camera.centerY - y) < 1e-3f && abs(camera.zoom - zoom) < 1e-3f)

    /**
     * True when the two rects are at least gap apart along some axis, so they neither overlap nor
     * come closer than gap.
     */
    private fun WorldMapLabelRect.apart(other: WorldMapLabelRect, gap: Float) =
        right + gap <= other.x || other.right + gap <= x || bottom + gap <= other.y || other.bottom + gap <= y

    @Test
    fun cameraFitSpansTheShortestArcAndClampsZoom() {
        // No points, or any NaN or out-of-range point, give back the WORLD instance itself.
        assertSame(WorldMapCamera.WORLD, WorldMapCamera.fit(emptyList(), world))
        assertSame(WorldMapCamera.WORLD, WorldMapCamera.fit(listOf(P(Float.NaN, 0.5f), P(1.5f, 0.5f)), world))
        // 0.05 and 0.85 are 0.2 apart across the seam, so the view centres on 0.95 at zoom 5.
        val seam = listOf(P(0.05f, 0.5f), P(0.85f, 0.5f))
        // A span of 0.2 fills the width at zoom 1 / 0.2 = 5.
        assertCamera(0.95f, 0.5f, 5f, WorldMapCamera.fit(seam, world))
        // A margin of 100 on each side leaves 800 of the 1000 px, so the zoom drops to 0.8 × 5 =
        // 4.
        assertCamera(0.95f, 0.5f, 4f, WorldMapCamera.fit(seam, world, horizontalMargin = 100f))
        // The taller span decides; one point gets MAX_ZOOM with its y kept inside the map.
        assertCamera(0.51f, 0.4f, 5f, WorldMapCamera.fit(listOf(P(0.5f, 0.3f), P(0.52f, 0.5f)), world))
        // One point gets zoom 14, where the view shows 1/14 of the height. Its centre is pushed
        // down to half of that, 1/28, so the view stays inside the map.
        assertCamera(0.3f, 1f / 28f, 14f, WorldMapCamera.fit(listOf(P(0.3f, 0.01f)), world))
        // Points spanning the full height need zoom 1, which yields WORLD.
        assertSame(WorldMapCamera.WORLD, WorldMapCamera.fit(listOf(P(0.2f, 0f), P(0.6f, 1f)), world))
    }

    @Test
    fun cameraZoomKeepsTheFocusFixedAndPanWrapsAndClamps() {
        val focus = S(600f, 250f)
        // Zooming 2× about x 600 (0.6 of the width) moves the centre halfway toward 0.6, to 0.55,
        // and 0.6 still projects to 600.
        val zoomed = WorldMapCamera.WORLD.zoomBy(2f, world, focus)
        assertCamera(0.55f, 0.5f, 2f, zoomed)
        assertEquals(600f, zoomed.project(P(0.6f, 0.5f), world).x, 1e-2f)
        // Zoom is capped at 14.
        assertEquals(14f, zoomed.zoomBy(100f, world).zoom)
        // A result below zoom 1 returns the WORLD instance.
        assertSame(WorldMapCamera.WORLD, zoomed.zoomBy(0.4f, world))
        // Zero, negative and NaN factors return the same camera unchanged, as does a NaN pan.
        listOf(0f, -1f, Float.NaN).forEach { assertSame(zoomed, zoomed.zoomBy(it, world)) }
        assertSame(zoomed, zoomed.panBy(Float.NaN, 0f, world))
        // Dragging 200 px right at zoom 2 moves the centre left by 200 / (1000 × 2) = 0.1.
        assertCamera(0.45f, 0.5f, 2f, zoomed.panBy(200f, 0f, world))
        val nearSeam = WorldMapCamera(0.05f, 0.5f, 2f)
        // Near the seam the centre wraps: 0.05 − 0.1 becomes 0.95.
        assertCamera(0.95f, 0.5f, 2f, nearSeam.panBy(200f, 0f, world))
        // A huge vertical drag is clamped so the half-height of 0.25 still fits: 1 − 0.25 = 0.75.
        assertCamera(0.55f, 0.75f, 2f, zoomed.panBy(0f, -10_000f, world))
        // At zoom 1 the whole map is visible, so panning changes nothing and returns WORLD.
        assertSame(WorldMapCamera.WORLD, WorldMapCamera.WORLD.panBy(100f, 0f, world))
        // A point across the seam is drawn on the near side: 0.1 left of the centre.
        assertEquals(300f, nearSeam.project(P(0.95f, 0.5f), world).x, 1e-2f)
    }

    @Test
    fun pinLabelsStayInsideTheContentWithoutOverlapOrSpreadAlongTheTop() {
        // Padding of 10 and 20 on each side leaves content from x 10 to 390 and y 20 to 280.
        val viewport = WorldMapViewport(400, 300, 10f, 20f, 10f, 20f)
        // Two pins 5 px apart in the middle test crowding; two near opposite corners test the
        // edges.
        val pins = listOf(S(200f, 150f), S(205f, 150f), S(15f, 25f), S(385f, 275f))
        val rects = WorldMapLabels.place(pins, List(4) { 80f }, List(4) { 20f }, viewport, 4f)
        rects.forEachIndexed { i, r ->
            assertTrue("$r", r.x >= 10f && r.right <= 390f && r.y >= 20f && r.bottom <= 280f)
            // No label may cover any pin.
            assertTrue("$r", pins.none(r::contains))
            rects.drop(i + 1).forEach { assertTrue("$r $it", r.apart(it, 4f)) }
        }
        // Six labels cannot fit apart in 200x60: all go to the top in the pins' left-to-right order.
        val crowd = listOf(105f, 95f, 101f, 97f, 103f, 99f).map { S(it, 30f) }
        val spread = WorldMapLabels.place(crowd, List(6) { 90f }, List(6) { 25f }, WorldMapViewport(200, 60, 0f, 0f, 0f, 0f), 4f)
        assertTrue(spread.all { it.y == 0f && it.x >= 0f && it.right <= 200f })
        // Sorting indexes by label x gives the same order as sorting by pin x.
        assertEquals(crowd.indices.sortedBy { crowd[it].x }, crowd.indices.sortedBy { spread[it].x })
    }

    @Test
    fun contextLabelsTakeTheRightThenLeftSideAndSkipBlockedOrInvalidCandidates() {
        val viewport = WorldMapViewport(400, 200, 10f, 10f, 10f, 10f)
        // This rect spans x 100 to 140 and y 90 to 110. Blocked's right-side label at x 64 to 124
        // hits it, and its left side would start at −4, outside the content.
        val occupied = listOf(WorldMapLabelRect(100f, 90f, 40f, 20f))
        fun c(name: String, x: Float, y: Float, width: Float = 60f) = WorldMapContextCandidate(name, S(x, y), width, 16f)
        val candidates = listOf(
            c("Right", 200f, 50f), c("Edge", 370f, 150f), c("Blocked", 60f, 100f), c("Later", 210f, 55f),
            c(" ", 300f, 30f), c("Outside", 395f, 100f), c("Flat", 300f, 100f, 0f), c("Far", 60f, 170f),
        )
        val placed = WorldMapContextLabels.select(candidates, viewport, occupied, 4f)
        // Later overlaps Right's label. The blank name, the point beyond x 390 and the zero-width
        // candidate are skipped.
        assertEquals(listOf("Right", "Edge", "Far"), placed.map { it.candidate.name })
        // A right-side label starts at pin + gap (200 + 4, 60 + 4). Edge has no room on the right,
        // so its left-side label starts at 370 − 4 − 60 = 306.
        assertEquals(listOf(204f, 306f, 64f), placed.map { it.rect.x })
        // A limit of 1 keeps only the first accepted label, and a negative limit returns none.
        assertEquals(listOf("Right"), WorldMapContextLabels.select(candidates, viewport, occupied, 4f, limit = 1).map { it.candidate.name })
        assertTrue(WorldMapContextLabels.select(candidates, viewport, occupied, 4f, limit = -2).isEmpty())
    }

    @Test
    fun mapLocationPolicyMatchesLabelsRetriesAndFreshness() {
        val m = MapLocationPolicy
        val nodes = listOf(MapServerIdentity(0, "NL", "nl.example"), MapServerIdentity(2, "DE", "de.example"))
        // Each identity's label must equal the entry at its index; the filler at index 1 is
        // ignored.
        assertTrue(m.matchesLabels(nodes, listOf("NL", "x", "DE")))
        assertFalse(m.matchesLabels(emptyList(), listOf("NL")))
        // A two-entry list is too short for index 2, so it fails.
        assertFalse(m.matchesLabels(nodes, listOf("NL", "DE")))
        assertFalse(m.matchesLabels(nodes, listOf("NL", "x", "FR")))
        // A repeated index fails even when the labels match.
        assertFalse(m.matchesLabels(nodes + MapServerIdentity(0, "NL", "other"), listOf("NL", "x", "DE")))
        // A negative index fails.
        assertFalse(m.matchesLabels(listOf(MapServerIdentity(-1, "NL", "h")), listOf("NL")))
        // First attempts: at once, then 30 s apart; exhausted: 15 min after a real attempt; never backwards.
        assertTrue(m.canRetry(0, 0L, 5L))
        assertFalse(m.canRetry(1, 1_000L, 30_999L))
        // After one attempt, the next is allowed exactly 30 000 ms later.
        assertTrue(m.canRetry(1, 1_000L, 31_000L))
        // A current time before the last attempt never allows a retry.
        assertFalse(m.canRetry(1, 1_000L, 500L))
        // Once exhausted, a last-attempt time of 0 counts as no real attempt, so no retry is
        // allowed however much later.
        assertFalse(m.canRetry(2, 0L, 10_000_000L))
        assertFalse(m.canRetry(2, 1_000L, 900_999L))
        // Once exhausted, retries reopen exactly 900 000 ms after the last attempt.
        assertTrue(m.canRetry(2, 1_000L, 901_000L))
        // Data 899 999 ms old is fresh, while an age equal to the 900 000 limit is not.
        assertTrue(m.isFresh(1_000L, 900_999L, 900_000L))
        assertFalse(m.isFresh(1_000L, 901_000L, 900_000L))
        // A zero timestamp is never fresh, and neither is a current time earlier than the fetch.
        assertFalse(m.isFresh(0L, 1L, 900_000L))
        assertFalse(m.isFresh(1_000L, 999L, 900_000L))
    }

    @Test
    fun projectionMapsTheCornersAndRejectsInvalidCoordinates() {
        // The corners and the 45°N 90°E point fit x = (lon + 180) / 360 and y = (90 − lat) / 180.
        assertEquals(P(0f, 0f), WorldMapProjection.project(90.0, -180.0))
        assertEquals(P(1f, 1f), WorldMapProjection.project(-90.0, 180.0))
        assertEquals(P(0.75f, 0.25f), WorldMapProjection.project(45.0, 90.0))
        // Out-of-range, NaN or infinite coordinates give null.
        listOf(91.0 to 0.0, 0.0 to -181.0, Double.NaN to 0.0, 0.0 to Double.POSITIVE_INFINITY).forEach { (lat, lon) ->
            assertNull(WorldMapProjection.project(lat, lon))
        }
    }
}
