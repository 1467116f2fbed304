/*
 * Builds a fixed set of 24-unit outline icons as Compose ImageVectors. Each property of AiIcons
 * passes a drawing lambda to outlineIcon. outlineIcon runs the lambda on a fresh PathBuilder and
 * wraps the resulting nodes in a single stroked path with round caps. The circle and roundedRect
 * extensions add closed subpaths made of cubic Bézier quarter arcs, so icons can mix them with
 * plain lines and curves. Each vector is built once, when the object is first accessed.
 */
package site.talnenor.nexora.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Coordinates in every icon lie in the 24 by 24 viewport set by outlineIcon, with y growing
 * downward. Each moveTo starts a separate stroke within the same icon.
 */
object AiIcons {
    /**
     * The roof is an open two-segment polyline peaking at (12, 3). The body is a second subpath
     * that dips to y 13.9 between x 9.1 and 14.9, leaving a doorway in the outline.
     */
    val home: ImageVector = outlineIcon("Home") { path ->
        path.moveTo(3f, 10.5f)
        path.lineTo(12f, 3f)
        path.lineTo(21f, 10.5f)
        path.moveTo(5.3f, 9f)
        path.verticalLineTo(20f)
        path.horizontalLineTo(9.1f)
        path.verticalLineTo(13.9f)
        path.horizontalLineTo(14.9f)
        path.verticalLineTo(20f)
        path.horizontalLineTo(18.7f)
        path.verticalLineTo(9f)
    }

    /**
     * A radius-9 circle is crossed by chords at y 9 and 15, plus two mirrored curves from (12, 3)
     * to (12, 21) that bulge to either side of x 12.
     */
    val servers: ImageVector = outlineIcon("Servers") { path ->
        path.circle(12f, 12f, 9f)
        path.moveTo(3.3f, 9f)
        path.horizontalLineTo(20.7f)
        path.moveTo(3.3f, 15f)
        path.horizontalLineTo(20.7f)
        path.moveTo(12f, 3f)
        path.curveTo(6.9f, 7.4f, 6.9f, 16.6f, 12f, 21f)
        path.curveTo(17.1f, 16.6f, 17.1f, 7.4f, 12f, 3f)
    }

    val devices: ImageVector = outlineIcon("Devices") { path ->
        path.roundedRect(3f, 4f, 21f, 17f, 1.8f)
        path.moveTo(12f, 17f)
        path.verticalLineTo(21f)
        path.moveTo(8f, 21f)
        path.horizontalLineTo(16f)
    }

    /**
     * Three bars, each 3.5 wide, share the bottom edge y 21 and rise to y 12, 3 and 7.5, with gaps
     * of 3.25 between them.
     */
    val traffic: ImageVector = outlineIcon("Traffic") { path ->
        path.roundedRect(3.5f, 12f, 7f, 21f, 1.2f)
        path.roundedRect(10.25f, 3f, 13.75f, 21f, 1.2f)
        path.roundedRect(17f, 7.5f, 20.5f, 21f, 1.2f)
    }

    val more: ImageVector = outlineIcon("More") { path ->
        path.circle(5f, 12f, 1.2f)
        path.circle(12f, 12f, 1.2f)
        path.circle(19f, 12f, 1.2f)
    }

    /**
     * The connecting segments start and end about 2.5 from the circle centres, so they stop near
     * the rims of the radius-2.5 circles instead of crossing into them.
     */
    val routing: ImageVector = outlineIcon("Routing") { path ->
        path.circle(12f, 5f, 2.5f)
        path.circle(5f, 18f, 2.5f)
        path.circle(19f, 18f, 2.5f)
        path.moveTo(10.7f, 7.3f)
        path.lineTo(6.3f, 15.7f)
        path.moveTo(13.3f, 7.3f)
        path.lineTo(17.7f, 15.7f)
        path.moveTo(7.5f, 18f)
        path.horizontalLineTo(16.5f)
    }

    /**
     * close() returns the outline to (12, 2.5) and seals it. The checkmark after it is an open
     * subpath of its own.
     */
    val exceptions: ImageVector = outlineIcon("Exceptions") { path ->
        path.moveTo(12f, 2.5f)
        path.lineTo(20f, 6f)
        path.verticalLineTo(11.2f)
        path.curveTo(20f, 16f, 16.3f, 19.7f, 12f, 21.5f)
        path.curveTo(7.7f, 19.7f, 4f, 16f, 4f, 11.2f)
        path.verticalLineTo(6f)
        path.close()
        path.moveTo(8f, 11.8f)
        path.lineTo(10.8f, 14.6f)
        path.lineTo(16f, 9.4f)
    }

    val apps: ImageVector = outlineIcon("Apps") { path ->
        path.roundedRect(3f, 3f, 9.5f, 9.5f, 1.4f)
        path.roundedRect(14.5f, 3f, 21f, 9.5f, 1.4f)
        path.roundedRect(3f, 14.5f, 9.5f, 21f, 1.4f)
        path.roundedRect(14.5f, 14.5f, 21f, 21f, 1.4f)
    }

    /**
     * A closed zigzag with a flat base at y 17.5, plus a separate line at y 21 below it.
     */
    val plans: ImageVector = outlineIcon("Plans") { path ->
        path.moveTo(3f, 7f)
        path.lineTo(7.7f, 10.5f)
        path.lineTo(12f, 3.5f)
        path.lineTo(16.3f, 10.5f)
        path.lineTo(21f, 7f)
        path.lineTo(18.8f, 17.5f)
        path.horizontalLineTo(5.2f)
        path.close()
        path.moveTo(6f, 21f)
        path.horizontalLineTo(18f)
    }

    /**
     * The band from (4, 13) over the top to (20, 16) is never closed. Each roundedRect starts its
     * own subpath, so the side pads are drawn over the band's ends.
     */
    val support: ImageVector = outlineIcon("Support") { path ->
        path.moveTo(4f, 13f)
        path.verticalLineTo(10.5f)
        path.curveTo(4f, 6.1f, 7.6f, 2.5f, 12f, 2.5f)
        path.curveTo(16.4f, 2.5f, 20f, 6.1f, 20f, 10.5f)
        path.verticalLineTo(16f)
        path.roundedRect(2.5f, 11f, 6.5f, 17.5f, 1.6f)
        path.roundedRect(17.5f, 11f, 21.5f, 17.5f, 1.6f)
        path.moveTo(19.5f, 18f)
        path.curveTo(19.5f, 20.5f, 16.5f, 21f, 13.5f, 21f)
        path.horizontalLineTo(11f)
    }

    val account: ImageVector = outlineIcon("Account") { path ->
        path.circle(12f, 7f, 4f)
        path.moveTo(4f, 21f)
        path.verticalLineTo(19.5f)
        path.curveTo(4f, 15.9f, 7.6f, 13.5f, 12f, 13.5f)
        path.curveTo(16.4f, 13.5f, 20f, 15.9f, 20f, 19.5f)
        path.verticalLineTo(21f)
    }

    /**
     * One closed outline alternates outer tooth points and inner valley points around the 24-unit
     * box. A radius-3.5 circle is centred at (12, 12.5), the outline's vertical middle.
     */
    val settings: ImageVector = outlineIcon("Settings") { path ->
        path.moveTo(9.5f, 2.5f)
        path.horizontalLineTo(14.5f)
        path.lineTo(15.1f, 5.2f)
        path.lineTo(17f, 6.3f)
        path.lineTo(19.7f, 5.5f)
        path.lineTo(22f, 9.5f)
        path.lineTo(19.9f, 11.4f)
        path.verticalLineTo(13.6f)
        path.lineTo(22f, 15.5f)
        path.lineTo(19.7f, 19.5f)
        path.lineTo(17f, 18.7f)
        path.lineTo(15.1f, 19.8f)
        path.lineTo(14.5f, 22.5f)
        path.horizontalLineTo(9.5f)
        path.lineTo(8.9f, 19.8f)
        path.lineTo(7f, 18.7f)
        path.lineTo(4.3f, 19.5f)
        path.lineTo(2f, 15.5f)
        path.lineTo(4.1f, 13.6f)
        path.verticalLineTo(11.4f)
        path.lineTo(2f, 9.5f)
        path.lineTo(4.3f, 5.5f)
        path.lineTo(7f, 6.3f)
        path.lineTo(8.9f, 5.2f)
        path.close()
        path.circle(12f, 12.5f, 3.5f)
    }

    /**
     * The vertical stroke ends at y 11.5. The open arc runs from (6.3, 5.7) round the bottom to
     * (17.7, 5.7), leaving a gap at the top where the stroke sits.
     */
    val power: ImageVector = outlineIcon("Power") { path ->
        path.moveTo(12f, 2.5f)
        path.verticalLineTo(11.5f)
        path.moveTo(6.3f, 5.7f)
        path.curveTo(4.3f, 7.3f, 3f, 9.8f, 3f, 12.5f)
        path.curveTo(3f, 17.5f, 7f, 21.5f, 12f, 21.5f)
        path.curveTo(17f, 21.5f, 21f, 17.5f, 21f, 12.5f)
        path.curveTo(21f, 9.8f, 19.7f, 7.3f, 17.7f, 5.7f)
    }

    /**
     * The arc sweeps from (20, 9) over the top, left and bottom to (20.1, 15.5). A separate corner
     * at (20, 9) reaches up to y 3.5 and left to x 14.5.
     */
    val refresh: ImageVector = outlineIcon("Refresh") { path ->
        path.moveTo(20f, 9f)
        path.curveTo(18.8f, 5.4f, 15.1f, 3.2f, 11.3f, 3.6f)
        path.curveTo(6.5f, 4f, 3.2f, 8.2f, 3.8f, 13f)
        path.curveTo(4.4f, 17.8f, 8.7f, 21.1f, 13.5f, 20.4f)
        path.curveTo(16.4f, 20f, 18.9f, 18.1f, 20.1f, 15.5f)
        path.moveTo(20f, 3.5f)
        path.verticalLineTo(9f)
        path.horizontalLineTo(14.5f)
    }

    val chevron: ImageVector = outlineIcon("Chevron") { path ->
        path.moveTo(9f, 6f)
        path.lineTo(15f, 12f)
        path.lineTo(9f, 18f)
    }

    /**
     * The V-shaped line runs from (3, 6.5) down to (12, 13) and back up. It is inset 0.5 from the
     * rectangle's sides.
     */
    val mail: ImageVector = outlineIcon("Mail") { path ->
        path.roundedRect(2.5f, 5f, 21.5f, 19f, 2f)
        path.moveTo(3f, 6.5f)
        path.lineTo(12f, 13f)
        path.lineTo(21f, 6.5f)
    }

    /**
     * The shackle is an open subpath whose ends sit on the body's top edge at y 10. The short line
     * at x 12 lies inside the body.
     */
    val lock: ImageVector = outlineIcon("Lock") { path ->
        path.roundedRect(4.5f, 10f, 19.5f, 21f, 2f)
        path.moveTo(7.5f, 10f)
        path.verticalLineTo(7f)
        path.curveTo(7.5f, 4.5f, 9.5f, 2.5f, 12f, 2.5f)
        path.curveTo(14.5f, 2.5f, 16.5f, 4.5f, 16.5f, 7f)
        path.verticalLineTo(10f)
        path.moveTo(12f, 14.5f)
        path.verticalLineTo(17f)
    }

    /**
     * Four curves trace a closed almond from (2, 12) over y 5.5 to (22, 12) and back under y 18.5,
     * with a radius-3 circle at the centre.
     */
    val eye: ImageVector = outlineIcon("Eye") { path ->
        path.moveTo(2f, 12f)
        path.curveTo(4.4f, 7.7f, 7.7f, 5.5f, 12f, 5.5f)
        path.curveTo(16.3f, 5.5f, 19.6f, 7.7f, 22f, 12f)
        path.curveTo(19.6f, 16.3f, 16.3f, 18.5f, 12f, 18.5f)
        path.curveTo(7.7f, 18.5f, 4.4f, 16.3f, 2f, 12f)
        path.close()
        path.circle(12f, 12f, 3f)
    }
}

/**
 * Runs draw on a new PathBuilder and takes all of its nodes as one path, so every subpath shares
 * the 1.5-unit white stroke with round caps and joins, and no fill is set. The viewport matches
 * the 24 dp default size, so one path unit equals one dp at that size.
 */
internal fun outlineIcon(name: String, draw: (PathBuilder) -> Unit): ImageVector =
    ImageVector.Builder(name = "AiCore.$name", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).addPath(
        pathData = PathBuilder().also(draw).nodes,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.5f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()

/**
 * Starts a new subpath at (cx + radius, cy) and adds four quarter arcs through (cx, cy + radius),
 * (cx - radius, cy) and (cx, cy - radius) back to the start. Example: circle(12f, 12f, 9f) gives k
 * ≈ 4.97, so the first arc has control points (21, 16.97) and (16.97, 21) and ends at (12, 21).
 */
internal fun PathBuilder.circle(cx: Float, cy: Float, radius: Float) {
    // Bézier control-point offset approximating a quarter circle
    val k = radius * 0.5522848f
    moveTo(cx + radius, cy)
    curveTo(cx + radius, cy + k, cx + k, cy + radius, cx, cy + radius)
    curveTo(cx - k, cy + radius, cx - radius, cy + k, cx - radius, cy)
    curveTo(cx - radius, cy - k, cx - k, cy - radius, cx, cy - radius)
    curveTo(cx + k, cy - radius, cx + radius, cy - k, cx + radius, cy)
    close()
}

/**
 * Starts a new subpath just right of the top-left corner and runs clockwise on screen. Each edge
 * is shortened by radius at both ends, and each corner is one quarter arc. radius should not
 * exceed half the width or height, or the edges run backward. Example: roundedRect(3f, 4f, 21f,
 * 17f, 1.8f) draws the top edge from x 4.8 to 19.2, with k ≈ 0.99.
 */
internal fun PathBuilder.roundedRect(left: Float, top: Float, right: Float, bottom: Float, radius: Float) {
    // Bézier control-point offset approximating a quarter circle
    val k = radius * 0.5522848f
    moveTo(left + radius, top)
    horizontalLineTo(right - radius)
    curveTo(right - radius + k, top, right, top + radius - k, right, top + radius)
    verticalLineTo(bottom - radius)
    curveTo(right, bottom - radius + k, right - radius + k, bottom, right - radius, bottom)
    horizontalLineTo(left + radius)
    curveTo(left + radius - k, bottom, left, bottom - radius + k, left, bottom - radius)
    verticalLineTo(top + radius)
    curveTo(left, top + radius - k, left + radius - k, top, left + radius, top)
    close()
}
