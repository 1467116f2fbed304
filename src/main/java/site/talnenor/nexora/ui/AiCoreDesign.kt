/*
 * Shared Compose building blocks for a dark, glass-styled UI: input colours, images decoded off
 * the main thread, a layout that switches between one and two columns, a full-screen backdrop,
 * framed panels, tappable action rows, a primary button, an animated ring header with up to four
 * corner cards, and small label/value and heading rows. They share the theme colours from the
 * theme package, and several of them keep their own focus flag in remembered state so a focused
 * element gets a thicker border. AiCoreBackdrop draws through AiArtwork, and AiOrbitalHero places
 * its private AiSatellite cards. Nothing here holds state beyond one composition.
 */
package site.talnenor.nexora.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.R
import site.talnenor.nexora.ui.theme.NexoraBlack
import site.talnenor.nexora.ui.theme.NexoraBlue
import site.talnenor.nexora.ui.theme.NexoraGreen
import site.talnenor.nexora.ui.theme.NexoraIce
import site.talnenor.nexora.ui.theme.NexoraMuted
import site.talnenor.nexora.ui.theme.NexoraText

/**
 * Every container colour gets the same value, so the field's fill stays the same whether it is
 * focused, unfocused, disabled or in error. Only the border, label and text colours react to
 * focus.
 */
@Composable
fun aiInputColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = NexoraText,
    unfocusedTextColor = NexoraText,
    focusedContainerColor = Color(0xF5051425),
    unfocusedContainerColor = Color(0xF5051425),
    disabledContainerColor = Color(0xF5051425),
    errorContainerColor = Color(0xF5051425),
    cursorColor = NexoraIce,
    focusedBorderColor = NexoraBlue,
    unfocusedBorderColor = NexoraIce.copy(alpha = 0.26f),
    focusedLabelColor = NexoraIce,
    unfocusedLabelColor = NexoraMuted
)

/**
 * Shows a drawable resource as an ImageBitmap. The optional alpha, colour filter and scale
 * settings pass straight through to Image.
 */
@Composable
fun AiArtwork(
    resource: Int,
    description: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null
) {
    val resources = LocalResources.current
    // Decoded off the main thread; nothing is drawn until the bitmap is ready.
    val bitmap by produceState<ImageBitmap?>(null, resource, resources) {
        value = withContext(Dispatchers.IO) {
            // toBitmap rasterises the drawable at its intrinsic size. The result is converted once
            // here rather than on every recomposition.
            resources.getDrawable(resource, null).toBitmap().asImageBitmap()
        }
    }
    // While the value is still null, no Image is emitted at all. The caller's modifier therefore
    // takes no space until the decode finishes.
    bitmap?.let {
        Image(
            bitmap = it,
            contentDescription = description,
            modifier = modifier,
            contentScale = contentScale,
            alpha = alpha,
            colorFilter = colorFilter
        )
    }
}

/**
 * Lays out two slots side by side when the available width reaches the breakpoint. Otherwise it
 * stacks them, with 12dp vertical spacing inside each column.
 */
@Composable
fun AiAdaptiveColumns(
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    breakpoint: Dp = 600.dp
) {
    BoxWithConstraints(
        modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // For example, a maxWidth of 700dp with the 600dp default gives a Row. Each weighted
        // column gets (700 - 20) / 2 = 340dp. At 400dp the else branch stacks first above second.
        if (maxWidth >= breakpoint) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) { first() }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) { second() }
            }
        } else {
            // In the stacked case, first and second share one Column, so their children are spaced
            // by 12dp as a single list.
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                first()
                second()
            }
        }
    }
}

/**
 * Stacks three full-size layers in drawing order: a solid base, the atmosphere artwork at 62%
 * opacity, and a vertical gradient scrim on top.
 */
@Composable
fun AiCoreBackdrop(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The solid base is what shows while AiArtwork is still decoding, because AiArtwork draws
        // nothing until then.
        Box(Modifier.fillMaxSize().background(NexoraBlack))
        AiArtwork(
            resource = R.drawable.ai_core_atmosphere,
            description = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.62f
        )
        // The scrim is drawn last, so it tints the artwork and is heaviest at the top of the
        // gradient.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xEF020A18),
                        Color(0xBE020A18),
                        Color(0x75020A18)
                    )
                )
            )
        )
    }
}

/**
 * Wraps content in a 22dp rounded panel with a gradient fill and a gradient border. The
 * highlighted flag swaps both gradients and thickens the border from 0.65dp to 1dp.
 */
@Composable
fun AiGlass(
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(22.dp)
    // clip comes before background, so the gradient fill is cut to the rounded shape. The border
    // is then drawn on the same shape so it lines up with the clipped edge.
    Box(
        modifier
            .clip(shape)
            .background(
                Brush.linearGradient(
                    colors = if (highlighted) {
                        listOf(Color(0xF20A2340), Color(0xF3041327), Color(0xF1081A2C))
                    } else {
                        listOf(Color(0xED071624), Color(0xF1020C17), Color(0xED071320))
                    }
                )
            )
            .border(
                if (highlighted) 1.dp else 0.65.dp,
                Brush.linearGradient(
                    if (highlighted) {
                        listOf(
                            NexoraIce.copy(alpha = 0.58f),
                            NexoraBlue.copy(alpha = 0.38f),
                            NexoraBlue.copy(alpha = 0.12f)
                        )
                    } else {
                        listOf(
                            NexoraIce.copy(alpha = 0.25f),
                            NexoraBlue.copy(alpha = 0.09f),
                            NexoraIce.copy(alpha = 0.12f)
                        )
                    }
                ),
                shape
            ),
        contentAlignment = Alignment.TopStart
    ) { content() }
}

/**
 * A full-width tappable row with an optional circled icon, a label of up to two lines and an
 * optional subtitle. Its colours come from the enabled, destructive, selected and focus states.
 */
@Composable
fun AiAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    destructive: Boolean = false,
    subtitle: String? = null,
    icon: ImageVector? = null
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(19.dp)
    // The when order sets the priority for the text and icon colour. A disabled row is always
    // muted, even if it is also destructive or selected, and destructive beats selected.
    val content = when {
        !enabled -> NexoraMuted
        destructive -> Color(0xFFFF8790)
        selected -> NexoraIce
        else -> NexoraText
    }
    // onFocusChanged sits ahead of clickable in the chain, so it observes the clickable's focus
    // target and updates the remembered flag. The minimum 54dp height applies before clipping, so
    // short content still yields a full-height target.
    Box(
        modifier
            .heightIn(min = 54.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(
                Brush.horizontalGradient(
                    when {
                        destructive -> listOf(
                            Color(0xC91E111D),
                            Color(0xDD0B101C)
                        )
                        selected -> listOf(Color(0xED0A2C50), Color(0xEF051426))
                        else -> listOf(Color(0xD9081829), Color(0xE704101D))
                    }
                )
            )
            .border(
                if (focused) 2.dp else 0.75.dp,
                when {
                    // Focus takes priority over every other border style, with white at 2dp. A
                    // destructive border fades from 0.36 to 0.16 alpha when disabled, while its
                    // background gradient stays the same.
                    focused -> Color.White
                    destructive -> Color(0xFFFF6876).copy(alpha = if (enabled) 0.36f else 0.16f)
                    selected -> NexoraBlue.copy(alpha = 0.75f)
                    else -> NexoraIce.copy(alpha = 0.2f)
                },
                shape
            )
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            // The icon circle appears only when an icon is given. A destructive row tints both the
            // glyph and the circle outline with the content colour; other rows use the blue
            // outline.
            if (icon != null) {
                Box(
                    Modifier
                        .size(36.dp)
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    NexoraBlue.copy(alpha = 0.16f),
                                    Color(0xAA041324)
                                )
                            ),
                            CircleShape
                        )
                        .border(
                            0.65.dp,
                            (if (destructive) content else NexoraBlue).copy(alpha = 0.3f),
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(icon, null, Modifier.size(21.dp), tint = content)
                }
            }
            // weight(1f) lets the text column take the width left after the icon, so long labels
            // ellipsize after two lines instead of pushing the row wider.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                Text(
                    label,
                    color = content,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // The subtitle has no line limit, so it can grow the row beyond its 54dp minimum
                // height.
                if (subtitle != null) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        subtitle,
                        color = NexoraMuted,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
            }
        }
    }
}

/**
 * A rounded Material Button whose visual fill and border come from modifiers rather than from the
 * Button colours. The caller supplies the row content.
 */
@Composable
fun AiPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(29.dp)
    // The container colours are transparent in both states, so the gradient drawn by the
    // background modifier shows through. The shadow is applied before the background so it sits
    // behind the fill. The white 2dp border for focus overrides the border used for the enabled or
    // disabled state.
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 54.dp)
            .onFocusChanged { focused = it.isFocused }
            .shadow(7.dp, shape, ambientColor = NexoraBlue, spotColor = NexoraBlue)
            .background(
                Brush.verticalGradient(
                    if (enabled) {
                        listOf(Color(0xFF1261C6), Color(0xFF0A337B), Color(0xFF051C49))
                    } else {
                        listOf(Color(0xFF122134), Color(0xFF091421))
                    }
                ),
                shape
            )
            .border(
                if (focused) 2.dp else 1.dp,
                Brush.linearGradient(
                    if (focused) {
                        listOf(Color.White, Color.White)
                    } else if (enabled) {
                        listOf(
                            NexoraIce.copy(alpha = 0.96f),
                            NexoraBlue,
                            NexoraBlue.copy(alpha = 0.40f),
                            NexoraIce.copy(alpha = 0.65f)
                        )
                    } else {
                        listOf(
                            NexoraIce.copy(alpha = 0.18f),
                            NexoraBlue.copy(alpha = 0.12f)
                        )
                    }
                ),
                shape
            ),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = NexoraMuted
        ),
        content = content
    )
}

/**
 * Draws four concentric rings around a centred title block in a fixed 260dp-tall box. It then pins
 * up to four node cards to the box corners. The connected flag switches the glow and inner ring
 * colours and the "AI" label colour.
 */
@Composable
fun AiOrbitalHero(
    title: String,
    subtitle: String,
    nodes: List<AiOrbitNode>,
    modifier: Modifier = Modifier,
    connected: Boolean = false
) {
    val inspect = LocalInspectionMode.current
    // Static halo in previews or when system animations are turned off.
    val halo = if (inspect || !ValueAnimator.areAnimatorsEnabled()) 0.8f else {
        // The halo factor animates between 0.65 and 1 over 2800ms and then back again. It scales
        // the alpha of the glow and the two outer rings.
        val t = rememberInfiniteTransition("ai-core-pulse")
        t.animateFloat(
            0.65f, 1f,
            infiniteRepeatable(tween(2800), RepeatMode.Reverse),
            "halo"
        ).value
    }
    Box(
        modifier.fillMaxWidth().height(260.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The radius fits the smaller of the two limits. For a 1000×700px canvas, r = min(230,
            // 217) = 217px, so the glow spans 2.1r ≈ 456px and the rings sit at 1.43r, 1.17r and
            // 0.87r.
            val c = Offset(size.width / 2f, size.height * 0.50f)
            val r = minOf(size.width * 0.23f, size.height * 0.31f)
            // The first colour stop of the glow is multiplied by halo. With the static 0.8 value
            // its alpha is 0.48 × 0.8 = 0.384.
            drawCircle(
                Brush.radialGradient(
                    listOf(
                        (if (connected) NexoraGreen else NexoraBlue).copy(alpha = 0.48f * halo),
                        Color(0x440B69FF),
                        Color.Transparent
                    ),
                    center = c,
                    radius = r * 2.1f
                ),
                r * 2.1f,
                c
            )
            drawCircle(
                NexoraBlue.copy(alpha = 0.13f * halo),
                r * 1.43f,
                c,
                style = Stroke(19.dp.toPx())
            )
            drawCircle(
                NexoraIce.copy(alpha = 0.86f * halo),
                r * 1.17f,
                c,
                style = Stroke(4.dp.toPx(), cap = StrokeCap.Round)
            )
            // The innermost ring ignores halo. Its opacity depends only on connected: 0.78 when
            // connected, 0.34 otherwise.
            drawCircle(
                (if (connected) NexoraGreen else NexoraBlue).copy(
                    alpha = if (connected) 0.78f else 0.34f
                ),
                r * 0.87f,
                c,
                style = Stroke(3.dp.toPx())
            )
        }
        // The fixed 156dp width keeps the title text inside the rings and clear of the corner
        // cards. Title and subtitle are each capped at two lines.
        Column(
            Modifier.width(156.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "AI",
                color = if (connected) NexoraGreen else NexoraIce,
                fontSize = 18.sp,
                fontWeight = FontWeight.Light
            )
            Text(
                title,
                color = NexoraText,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
            Text(
                subtitle,
                color = NexoraMuted,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
        val places = listOf(
            Alignment.TopStart,
            Alignment.TopEnd,
            Alignment.BottomStart,
            Alignment.BottomEnd
        )
        // Only the first four nodes are shown, in TopStart, TopEnd, BottomStart, BottomEnd order,
        // and any extra nodes are dropped. With fewer than four nodes, the later corners stay
        // empty. The take(4) keeps the index within the four places.
        nodes.take(4).forEachIndexed { i, n ->
            AiSatellite(
                n,
                Modifier.align(places[i]).padding(horizontal = 4.dp, vertical = 8.dp)
            )
        }
    }
}

/**
 * A 110dp-wide card for one orbit node. Its accent colour follows node.active, and it is tappable
 * only when the node has an onClick.
 */
@Composable
private fun AiSatellite(node: AiOrbitNode, modifier: Modifier = Modifier) {
    var focused by remember { mutableStateOf(false) }
    val color = if (node.active) NexoraGreen else NexoraIce
    // The corners are deliberately unequal (29, 31, 26 and 18dp), giving the card an irregular
    // outline. The same shape is used for clipping and for the border.
    val shape = RoundedCornerShape(29.dp, 31.dp, 26.dp, 18.dp)
    // When onClick is null, then adds an empty Modifier, so the card is neither clickable nor
    // given the 48dp minimum height. The padding comes after clickable, so the tap area includes
    // the padded edge.
    Column(
        modifier = modifier
            .width(110.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(Color(0xE0061D39))
            .border(
                if (focused) 2.dp else 1.dp,
                color.copy(alpha = if (focused) 1f else 0.57f),
                shape
            )
            .then(
                if (node.onClick == null) Modifier else Modifier
                    .heightIn(min = 48.dp)
                    .clickable(onClick = node.onClick)
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            node.label,
            color = NexoraText,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
        // A blank value omits the second line entirely, leaving only the label in the card.
        if (node.value.isNotBlank()) {
            Text(
                node.value,
                color = color,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
    }
}

/**
 * A padded two-line block with a muted label above a larger value. The value turns green when
 * active is true.
 */
@Composable
fun AiMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    active: Boolean = false
) = Column(
    modifier.padding(horizontal = 13.dp, vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.Start
) {
    Text(label, color = NexoraMuted, fontSize = 11.sp, lineHeight = 15.sp)
    Text(
        value,
        color = if (active) NexoraGreen else NexoraText,
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * A section heading: a small blue bar, a 9dp gap, then the title in the ice colour, padded more
 * above than below.
 */
@Composable
fun AiSectionTitle(title: String) = Row(
    Modifier.fillMaxWidth().padding(top = 7.dp, bottom = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
) {
    // The 2×13dp bar is clipped to a 1dp corner radius before it is filled, which rounds its ends.
    Box(
        Modifier
            .width(2.dp)
            .height(13.dp)
            .clip(RoundedCornerShape(1.dp))
            .background(NexoraBlue)
    )
    Spacer(Modifier.width(9.dp))
    Text(
        title,
        color = NexoraIce,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}
