@file:JvmName("AiIconsKt")

package site.talnenor.nexora.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Paths are stroked only, never filled, so every closed shape draws as an outline; coordinates use
 * the 24-unit viewport.
 */
internal fun outlineIcon(name: String, draw: (PathBuilder) -> Unit): ImageVector =
    ImageVector.Builder(name = "AiCore.$name", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).addPath(
        pathData = PathBuilder().also(draw).nodes,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.5f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()

internal fun PathBuilder.circle(cx: Float, cy: Float, radius: Float) {
    // Bézier control-point offset approximating a quarter circle
    val k = radius * 0.5522848f
    // Starts a new subpath at the rightmost point, so earlier open lines are not joined to it.
    // Example: radius 1.2 gives k ≈ 0.66.
    moveTo(cx + radius, cy)
    curveTo(cx + radius, cy + k, cx + k, cy + radius, cx, cy + radius)
    curveTo(cx - k, cy + radius, cx - radius, cy + k, cx - radius, cy)
    curveTo(cx - radius, cy - k, cx - k, cy - radius, cx, cy - radius)
    curveTo(cx + k, cy - radius, cx + radius, cy - k, cx + radius, cy)
    close()
}

/**
 * Assumes radius is at most half the width and height, or the corner arcs overlap. Example: (3, 4,
 * 21, 17, 1.8) gives a top edge from x 4.8 to 19.2.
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
