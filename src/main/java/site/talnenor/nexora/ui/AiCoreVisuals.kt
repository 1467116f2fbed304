/*
 * Draws a circular instrument that frames content supplied by the caller, and a row of equal-width
 * choice cells. AiCoreInstrument stacks three layers in a square of at most 320dp: ring artwork, a
 * canvas with two arcs and their end dots, and a centred column holding the caller's content. When
 * active, and when the system reports animators enabled, a 24-second repeating transition turns
 * the arcs; otherwise they stay at a fixed angle. AiChoiceStrip draws one radio-role cell per
 * label and reports taps by index, so the caller keeps the selection and passes it back in.
 */
package site.talnenor.nexora.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import site.talnenor.nexora.R
import site.talnenor.nexora.ui.theme.NexoraBlue
import site.talnenor.nexora.ui.theme.NexoraGreen
import site.talnenor.nexora.ui.theme.NexoraIce
import site.talnenor.nexora.ui.theme.NexoraMuted
import site.talnenor.nexora.ui.theme.NexoraText

/**
 * Wraps content in the animated ring; active switches the artwork from the matte filter to its own
 * colours and the inner arc from NexoraIce to NexoraGreen.
 */
@Composable
internal fun AiCoreInstrument(
    modifier: Modifier = Modifier,
    active: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The orbit only animates when both conditions hold, so a disabled animator scale freezes it
    // even when active is true.
    val orbitEnabled = active && ValueAnimator.areAnimatorsEnabled()
    // Both branches yield a State<Float>, so the canvas reads orbit.value the same way whether it
    // animates or not.
    val orbit = if (orbitEnabled) {
        rememberInfiniteTransition(label = "ai-core-instrument")
            .animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    tween(
                        durationMillis = 24_000,
                        easing = LinearEasing,
                    ),
                    RepeatMode.Restart,
                ),
                label = "ai-core-orbit",
            )
    } else rememberUpdatedState(24f)
    // Remembered so the same filter is reused across recompositions; it is applied only while
    // inactive.
    val matteFilter = remember {
        ColorFilter.colorMatrix(
            ColorMatrix(
                floatArrayOf(
                    0.066f, 0.308f, 0.220f, 0f, 0f,
                    0.096f, 0.448f, 0.320f, 0f, 0f,
                    0.138f, 0.644f, 0.460f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                ),
            ),
        )
    }

    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // A 280dp-wide parent gives a 280dp square; anything wider than 320dp is capped at 320dp.
        val coreSize = minOf(maxWidth, 320.dp)
        Box(
            modifier = Modifier.size(coreSize),
            contentAlignment = Alignment.Center,
        ) {
            // Semantics are cleared because the ring is decorative and the content column carries
            // the meaning.
            AiArtwork(
                R.drawable.ai_core_glass_ring,
                description = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics { },
                contentScale = ContentScale.Fit,
                colorFilter = if (active) null else matteFilter,
            )
            Canvas(Modifier.fillMaxSize().clearAndSetSemantics { }) {
                val center = Offset(size.width / 2f, size.height / 2f)
                // A 320dp square gives radius 147.2dp; the dark radial wash below covers the inner
                // 0.65 of it, about 95.7dp.
                val radius = size.minDimension * 0.46f
                val accent = if (active) NexoraGreen else NexoraIce
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(
                            Color(0xBF020A18),
                            Color(0x80020A18),
                            Color.Transparent,
                        ),
                        center,
                        radius * 0.65f,
                    ),
                    radius = radius * 0.65f,
                    center = center,
                )
                // The outer arc starts at orbit - 90 and moves clockwise at full speed, so orbit 0
                // starts at -90°, the top of the canvas. The inner arc starts at 130 - 0.45·orbit
                // and moves the other way at under half the speed. With the fixed value 24 the
                // starts are -66° and 119.2°.
                listOf(
                    Triple(0.95f, orbit.value - 90f, NexoraIce),
                    Triple(0.80f, 130f - orbit.value * 0.45f, accent),
                ).forEach { (multiplier, start, color) ->
                    val arcRadius = radius * multiplier
                    // drawArc takes a bounding box, so the square is offset by the arc radius in
                    // both directions from the centre.
                    val topLeft = center - Offset(arcRadius, arcRadius)
                    // A wide faint stroke drawn under a 1dp brighter stroke with the same geometry
                    // gives each arc a soft glow.
                    drawArc(
                        color = color.copy(alpha = 0.12f),
                        startAngle = start,
                        sweepAngle = 62f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = Size(arcRadius * 2f, arcRadius * 2f),
                        style = Stroke(5.dp.toPx(), cap = StrokeCap.Round),
                    )
                    drawArc(
                        color = color.copy(alpha = 0.55f),
                        startAngle = start,
                        sweepAngle = 62f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = Size(arcRadius * 2f, arcRadius * 2f),
                        style = Stroke(1.dp.toPx(), cap = StrokeCap.Round),
                    )
                    // The dot sits at the arc's start angle. Canvas y grows downward, so cos and
                    // sin here move clockwise like drawArc's angles, and the dot stays on the
                    // arc's leading end.
                    val radians = Math.toRadians(start.toDouble())
                    val dot = center + Offset(cos(radians).toFloat(), sin(radians).toFloat()) * arcRadius
                    drawCircle(
                        color = color.copy(alpha = 0.12f),
                        radius = 5.dp.toPx(),
                        center = dot,
                    )
                    // A small bright core over the faint 5dp halo; the core always uses
                    // NexoraText, whatever the arc's colour.
                    drawCircle(
                        color = NexoraText.copy(alpha = 0.85f),
                        radius = 1.6f.dp.toPx(),
                        center = dot,
                    )
                }
            }
            // At 0.56 of the square, a 320dp core gives a 179.2dp column, which keeps the content
            // inside the inner arc.
            Column(
                modifier = Modifier.width(coreSize * 0.56f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
                content = content,
            )
        }
    }
}

/**
 * Stateless: selectedIndex comes from the caller and onSelect only reports the tapped index. An
 * index outside labels leaves no cell selected.
 */
@Composable
internal fun AiChoiceStrip(
    labels: List<String>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onSelect: (Int) -> Unit,
) {
    val shape = RoundedCornerShape(25.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color(0xDE020D1B))
            .border(1.dp, NexoraIce.copy(alpha = 0.20f), shape)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives every cell an equal share of the row, whatever the length of its label.
        labels.forEachIndexed { index, label ->
            val focused = remember(label) { mutableStateOf(false) }
            val selected = index == selectedIndex
            val itemShape = RoundedCornerShape(22.dp)
            // onFocusChanged sits before clickable so it observes the focus target that clickable
            // adds. clip comes before background and clickable, which keeps both the fill and the
            // ripple inside the rounded shape. padding comes last, so the whole cell, padding
            // included, responds to taps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .onFocusChanged { focused.value = it.isFocused }
                    .clip(itemShape)
                    .background(
                        if (selected) Brush.verticalGradient(
                            listOf(Color(0xFF096CE4), Color(0xFF073A8E)),
                        ) else Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Transparent),
                        ),
                    )
                    .border(
                        width = if (focused.value) 2.dp else 1.dp,
                        color = if (focused.value) NexoraText else if (selected) NexoraBlue else Color.Transparent,
                        shape = itemShape,
                    )
                    .semantics { this.selected = selected }
                    .clickable(
                        enabled = enabled,
                        role = Role.RadioButton,
                    ) { onSelect(index) }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // When disabled, clicks are turned off and the text is muted, while the selected
                // cell keeps its fill and bold weight.
                Text(
                    text = label,
                    color = if (enabled) NexoraText else NexoraMuted,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
