/*
 * Draws an interactive world map in Compose that marks the client's location, the active or
 * selected server, every other server node and an animated route between client and server. Land
 * outlines, borders with city names, and a texture bitmap are read from app resources off the main
 * thread; until each arrives, that layer is simply not drawn. The camera either fits client and
 * server into the viewport or follows user zoom from gestures and toolbar buttons, and any change
 * of endpoints or connection state discards manual zoom. City callout cards are Compose children
 * placed by WorldMapLabels, and their measured heights feed back into both the map height and the
 * next placement. Geometry is rebuilt in drawWithCache only when camera or inputs change, while
 * the per-frame draw reads the animation values and paints sea, grid, land, borders, context
 * labels, routes, nodes, client marker and leader lines in that order.
 */
package site.talnenor.nexora.ui

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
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
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.R
import site.talnenor.nexora.location.WorldMapCamera
import site.talnenor.nexora.location.WorldMapContextCandidate
import site.talnenor.nexora.location.WorldMapContextLabels
import site.talnenor.nexora.location.WorldMapLabelRect
import site.talnenor.nexora.location.WorldMapLabels
import site.talnenor.nexora.location.WorldMapPoint
import site.talnenor.nexora.location.WorldMapProjection
import site.talnenor.nexora.location.WorldMapScreenPoint
import site.talnenor.nexora.location.WorldMapViewport
import site.talnenor.nexora.location.WorldMapVisualPolicy
import site.talnenor.nexora.ui.theme.NexoraBlue
import site.talnenor.nexora.ui.theme.NexoraGreen
import site.talnenor.nexora.ui.theme.NexoraIce
import site.talnenor.nexora.ui.theme.NexoraMuted
import site.talnenor.nexora.ui.theme.NexoraText

/**
 * Builds the whole map card; the card height, viewport insets, camera, callout placement and
 * drawing geometry are all derived from the inputs plus three pieces of local state: measured
 * size, manual camera and measured label heights.
 */
@Composable
fun AiHomeMapHero(
    connected: Boolean,
    clientLocation: AiMapLocation?,
    nodes: List<AiMapNode>,
    landscape: Boolean,
    modifier: Modifier = Modifier,
    mapHeight: Dp = if (landscape) 280.dp else 210.dp,
    connecting: Boolean = false,
    locationStatus: String = "Примерно по IP",
) {
    // Each resource load below is keyed on resources, so it reruns only when the Resources
    // instance changes; the value stays null while loading and also stays null if the loader
    // caught an exception.
    val resources = LocalResources.current
    // A null land path leaves sea and grid only; the drawing code checks for null rather than
    // waiting.
    val landPath by produceState<Path?>(null, resources) {
        value = withContext(Dispatchers.IO) { buildLandPath(resources) }
    }
    // Details carry both the border path and the context city list; when null, borders and context
    // labels are both skipped.
    val details by produceState<AtlasDetails?>(null, resources) {
        value = withContext(Dispatchers.IO) { buildAtlasDetails(resources) }
    }
    // The texture is optional and is drawn only over land, at zoom levels where textureAlpha is
    // positive.
    val texture by produceState<ImageBitmap?>(null, resources) {
        value = withContext(Dispatchers.IO) { buildTexture(resources) }
    }
    // One infinite transition drives both the route dots and the node halos, so their timing
    // shares a single clock.
    val dashTransition = rememberInfiniteTransition(label = "world-network")
    // dash runs linearly from 0 to 1 every 4.2 s and jumps back to 0; it serves as the fraction
    // along each route and as the phase of idle node flicker.
    val dash by dashTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4200, easing = LinearEasing), RepeatMode.Restart),
        label = "route-flow",
    )
    // nodePulse swings between 0.62 and 0.9 and back every 2.6 s, giving the alpha of highlighted
    // halos and the client glow.
    val nodePulse by dashTransition.animateFloat(0.62f, 0.9f, animationSpec = infiniteRepeatable(tween(2600), RepeatMode.Reverse), label = "city-pulse")
    // While connected the server is the first node marked active; otherwise it is the first node
    // marked selected. With no match there is no server point, route or server callout.
    val activeNode = if (connected) nodes.firstOrNull { it.active } else nodes.firstOrNull { it.selected }
    // Projection can yield null, so a missing location and a point that cannot be projected are
    // handled the same way downstream.
    val clientPoint = clientLocation?.let { WorldMapProjection.project(it.latitude, it.longitude) }
    val serverPoint = activeNode?.let { WorldMapProjection.project(it.latitude, it.longitude) }
    val shape = RoundedCornerShape(if (landscape) 22.dp else 26.dp)
    val mapDensity = LocalDensity.current
    // Starts at zero until onSizeChanged reports, so the first viewport and compact-controls check
    // use a zero-sized map.
    var mapSize by remember { mutableStateOf(IntSize.Zero) }
    // Null means follow the fitted camera; any non-null value is a user-chosen zoom that overrides
    // fitting.
    var manualCamera by remember { mutableStateOf<WorldMapCamera?>(null) }
    // Keyed by callout key ("client" or "server") and filled by the labels' onSizeChanged; entries
    // are never removed, so a vanished callout can still raise the map height.
    val labelHeights = remember { mutableStateMapOf<String, Float>() }
    val footerLabelHeight = WorldMapVisualPolicy.footerHeightDp(mapDensity.fontScale).dp
    // Tallest measured callout in dp, or 0 before any label has reported a size.
    val maximumLabelHeight = with(mapDensity) { (labelHeights.values.maxOrNull() ?: 0f).toDp() }
    val minimumMapHeight = WorldMapVisualPolicy.minimumHeightDp(mapDensity.fontScale).dp
    // The card must fit the 56 dp toolbar band, the footer, the tallest label and 36 dp of slack.
    // For example, a 22 dp footer and a 60 dp label need 174 dp, so a requested 210 dp is kept.
    val insetMapHeight = maxOf(mapHeight, minimumMapHeight, 56.dp + footerLabelHeight + maximumLabelHeight + 36.dp)
    // Narrow cards (under 420 dp) or large font scales (above 1.35) switch the two wide toolbar
    // buttons to 48 dp icon-only buttons.
    val compactControls = with(mapDensity) { mapSize.width.toDp() < 420.dp } || mapDensity.fontScale > 1.35f
    // Content area excludes 10 dp at each side, 56 dp at the top where the toolbar sits, and the
    // footer height at the bottom; all values are in pixels.
    val viewport = remember(mapSize, mapDensity.density, footerLabelHeight) {
        with(mapDensity) {
            WorldMapViewport(
                width = mapSize.width,
                height = mapSize.height,
                left = 10.dp.toPx(),
                top = 56.dp.toPx(),
                right = 10.dp.toPx(),
                bottom = footerLabelHeight.toPx(),
            )
        }
    }
    // With both endpoints known the camera is fitted to them with extra margins, 54 dp sideways
    // and 23 dp vertically; otherwise the whole world is shown.
    val fittedCamera = remember(clientPoint, serverPoint, viewport, mapDensity.density) {
        if (clientPoint != null && serverPoint != null) {
            with(mapDensity) {
                WorldMapCamera.fit(
                    points = listOf(clientPoint, serverPoint),
                    viewport = viewport,
                    horizontalMargin = 54.dp.toPx(),
                    verticalMargin = 23.dp.toPx(),
                )
            }
        } else {
            WorldMapCamera.WORLD
        }
    }
    // Any change of client or server point, active node identity or connection state clears manual
    // zoom, so the map refits to the new route instead of keeping a stale zoom.
    LaunchedEffect(clientPoint, serverPoint, activeNode?.index, activeNode?.label, connected) {
        manualCamera = null
    }
    val camera = manualCamera ?: fittedCamera
    // The gesture handler is restarted only when the viewport changes, so it reads this updated
    // state; capturing camera directly would apply each pinch to an outdated camera.
    val currentCamera by rememberUpdatedState(camera)
    // Screen positions may lie outside the content area, for example after zooming in; they are
    // still used for markers and route drawing.
    val clientScreen = clientPoint?.let { camera.project(it, viewport) }
    val serverScreen = serverPoint?.let { camera.project(it, viewport) }
    // Callouts are made only for pins inside the content area, so a pin scrolled out of view loses
    // its card and its leader line.
    val callouts = remember(clientLocation, activeNode, clientScreen, serverScreen, viewport, locationStatus, connected) {
        buildList {
            // Both bounds are inclusive, matching the content-area test used for context cities in
            // the draw cache.
            fun visible(point: WorldMapScreenPoint): Boolean =
                point.x in viewport.left..viewport.width - viewport.right &&
                    point.y in viewport.top..viewport.height - viewport.bottom
            // The title depends on whether locationStatus contains "Сохран" in any case. The city
            // keeps only the text before the first comma and then before " ·", so "Berlin,
            // Germany" becomes "Berlin"; a blank result falls back to a placeholder.
            clientScreen?.takeIf { visible(it) }?.let { point ->
                add(
                    MapCityCallout(
                        key = "client",
                        title = if (locationStatus.contains("Сохран", ignoreCase = true)) "Клиент · сохранено" else "Клиент · IP",
                        city = clientLocation?.label.orEmpty().substringBefore(',').substringBefore(" ·").ifBlank { "Город не определён" },
                        color = NexoraIce,
                        pin = point,
                    ),
                )
            }
            // Stale wins over connected: a stale active node is labelled as saved even while the
            // VPN is connected.
            serverScreen?.takeIf { visible(it) }?.let { point ->
                add(
                    MapCityCallout(
                        key = "server",
                        title = if (activeNode?.stale == true) "Сервер · сохранено" else if (connected) "Сервер · VPN" else "Выбранный сервер",
                        city = activeNode?.cityName.orEmpty().ifBlank { "Город не определён" },
                        color = if (connected) NexoraGreen else NexoraIce,
                        pin = point,
                    ),
                )
            }
        }
    }
    // Each card is at most 164 dp wide and at most half the content width minus 24 dp, so two
    // cards fit side by side. For example, a 300 dp content width gives (300 − 24) / 2 = 138 dp;
    // the result is never below 1 px.
    val fallbackLabelWidth = with(mapDensity) {
        min(164.dp.toPx(), ((viewport.contentWidth - 24.dp.toPx()) / 2f).coerceAtLeast(1f))
    }
    val fallbackLabelHeight = with(mapDensity) { WorldMapVisualPolicy.estimatedLabelHeightDp(mapDensity.fontScale).dp.toPx() }
    // Every callout gets the same width; only heights differ between cards.
    val labelWidths = callouts.map { fallbackLabelWidth }
    // Unmeasured cards use the policy estimate. Once a card reports its size, this list changes,
    // and the remembered placement below is recomputed with the real height.
    val labelMeasuredHeights = callouts.map { labelHeights[it.key] ?: fallbackLabelHeight }
    // Rects come back in the same order as the pins, which is why they are later zipped with
    // callouts for both leader lines and card composables.
    val labelRects = remember(callouts, fallbackLabelWidth, labelMeasuredHeights, viewport, mapDensity.density) {
        WorldMapLabels.place(
            pins = callouts.map { it.pin },
            widths = labelWidths,
            heights = labelMeasuredHeights,
            viewport = viewport,
            gap = with(mapDensity) { 12.dp.toPx() },
        )
    }
    // These strings build the map's accessibility description; each one is empty when its location
    // or node is missing.
    val clientLabel = clientLocation?.let { "Клиент: ${it.label}. " }.orEmpty()
    val serverLabel = activeNode?.let { "Сервер: ${it.cityName}, ${it.countryName}" }.orEmpty()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(insetMapHeight)
            .onSizeChanged { mapSize = it }
            .testTag("nexora-world-map")
            .clip(shape)
            .background(Color(0xFF010914))
            .border(1.dp, Brush.linearGradient(listOf(NexoraIce.copy(alpha = 0.7f), NexoraBlue.copy(alpha = 0.25f), NexoraBlue.copy(alpha = 0.65f))), shape)
            .semantics {
                contentDescription = "Полная карта мира. $clientLabel$serverLabel"
            },
    ) {
        // The Canvas has no content lambda; everything is painted from drawWithCache so geometry
        // is rebuilt only when needed.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(viewport) {
                    detectTransformGestures { _, _, zoom, _ ->
                        if (zoom != 1f) manualCamera = currentCamera.zoomBy(zoom, viewport)
                    }
                }
                .drawWithCache {
                    val basePixelSize = viewport.worldWidth
                    // The world is scaled by zoom and kept at a 2:1 aspect, matching the 1000 ×
                    // 500 source space. The offsets put the camera centre, given as a fraction of
                    // the world, on the viewport anchor. For example, base 800 px at zoom 2 gives
                    // 1600 px, and centerX 0.5 gives offsetX = anchorX − 800.
                    val worldWidth = basePixelSize * camera.zoom
                    val offsetX = viewport.anchorX - camera.centerX * worldWidth
                    val worldHeight = worldWidth / 2f
                    val offsetY = viewport.anchorY - camera.centerY * worldHeight
                    // At zoom 1 or less a single world copy is drawn; when zoomed in, copies to
                    // the left and right are drawn as well so the map wraps across the
                    // antimeridian edge.
                    val repeats = if (camera.zoom <= 1f) 0..0 else -1..1
                    // Screen pixels per source unit; strokes inside the scaled transform divide
                    // their dp widths by this to keep a constant on-screen thickness.
                    val unit = worldWidth / MapSourceWidth
                    // The grid divides the world into 72 columns and 36 rows; drawn lines are
                    // every sixth division below zoom 4, every third from 4, and every one from 8.
                    val gridStep = when {
                        camera.zoom >= 8f -> 1
                        camera.zoom >= 4f -> 3
                        else -> 6
                    }
                    val sea = Brush.radialGradient(
                        colors = listOf(Color(0xFF061B2C), Color(0xFF010914)),
                        center = Offset(size.width * 0.54f, size.height * 0.38f),
                        radius = size.width.coerceAtLeast(1f) * 0.66f,
                    )
                    // The gradient is defined in source units because it is used inside the scaled
                    // transform, spanning the full source height.
                    val land = Brush.verticalGradient(listOf(Color(0xFF102D43), Color(0xFF081B2B)), startY = 0f, endY = MapSourceHeight)
                    val textureAlpha = WorldMapVisualPolicy.textureAlpha(camera.zoom)
                    // Borders fade in linearly from zoom 1 to zoom 4, up to alpha 0.20. For
                    // example, zoom 2.5 gives (1.5 / 3) × 0.20 = 0.10.
                    val borderAlpha = ((camera.zoom - 1f) / 3f).coerceIn(0f, 1f) * 0.20f
                    // A platform Paint is needed because context labels are drawn with
                    // nativeCanvas.drawText; it also measures label widths for placement.
                    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = NexoraMuted.copy(alpha = 0.64f).toArgb()
                        textSize = 10.sp.toPx()
                        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
                    }
                    val labelMetrics = labelPaint.fontMetrics
                    // Ascent is negative, so descent minus ascent is the full line height used for
                    // every context candidate.
                    val labelTextHeight = labelMetrics.descent - labelMetrics.ascent
                    // Occupied areas start with the callout cards and then gain a 44 dp square
                    // around each endpoint marker, so context city names avoid them.
                    val occupied = labelRects.toMutableList()
                    listOfNotNull(clientScreen, serverScreen).forEach { point ->
                        val marker = 22.dp.toPx()
                        occupied += WorldMapLabelRect(point.x - marker, point.y - marker, marker * 2f, marker * 2f)
                    }
                    // This box covers the route arc: it spans both endpoints plus 8 dp on each
                    // side, and rises 24% of the content height above the higher endpoint, which
                    // is more than the arc's 22% cap.
                    if (clientScreen != null && serverScreen != null) {
                        val left = min(clientScreen.x, serverScreen.x) - 8.dp.toPx()
                        val topBound = min(clientScreen.y, serverScreen.y) - viewport.contentHeight * 0.24f
                        occupied += WorldMapLabelRect(
                            x = left,
                            y = topBound,
                            width = abs(clientScreen.x - serverScreen.x) + 16.dp.toPx(),
                            height = abs(clientScreen.y - serverScreen.y) + viewport.contentHeight * 0.24f + 12.dp.toPx(),
                        )
                    }
                    // Only cities whose minZoom is reached and whose projected point lies inside
                    // the content area become candidates, each with its measured text width and
                    // shared height.
                    val contextCandidates = details?.cities.orEmpty()
                        .asSequence()
                        .filter { camera.zoom >= it.minZoom }
                        .map { city -> city to camera.project(city.point, viewport) }
                        .filter { (_, point) ->
                            point.x in viewport.left..viewport.width - viewport.right &&
                                point.y in viewport.top..viewport.height - viewport.bottom
                        }
                        .map { (city, point) -> WorldMapContextCandidate(city.name, point, labelPaint.measureText(city.name), labelTextHeight) }
                        .toList()
                    // Narrow canvases (under 600 dp) allow at most 10 context labels and wider
                    // ones 16, each kept 5 dp clear of occupied areas.
                    val contextLabels = WorldMapContextLabels.select(
                        candidates = contextCandidates,
                        viewport = viewport,
                        occupied = occupied,
                        gap = 5.dp.toPx(),
                        limit = if (size.width < 600.dp.toPx()) 10 else 16,
                    )
                    // Nodes whose coordinates cannot be projected are dropped and never drawn.
                    val projectedNodes = nodes.mapNotNull { node ->
                        WorldMapProjection.project(node.latitude, node.longitude)?.let { point -> node to camera.project(point, viewport) }
                    }
                    val routes = buildList {
                        if (clientScreen != null && serverScreen != null) {
                            // Route to the server copy on the nearer side of the wrapped world.
                            val adjustedServerX = if (serverScreen.x - clientScreen.x > worldWidth / 2f) {
                                serverScreen.x - worldWidth
                            } else if (serverScreen.x - clientScreen.x < -worldWidth / 2f) {
                                serverScreen.x + worldWidth
                            } else {
                                serverScreen.x
                            }
                            // All three copies are built whatever the zoom, so the route also
                            // appears on the neighbouring world tiles.
                            listOf(-1, 0, 1).forEach { repeat ->
                                val start = Offset(clientScreen.x + repeat * worldWidth, clientScreen.y)
                                val end = Offset(adjustedServerX + repeat * worldWidth, serverScreen.y)
                                // Arc height grows with horizontal span: 19% of it plus 12 dp,
                                // capped at 22% of the content height. For example, a 400 px span
                                // at density 3 gives 76 + 36 = 112 px, under a 132 px cap for 600
                                // px content.
                                val arc = min(abs(end.x - start.x) * 0.19f + 12.dp.toPx(), viewport.contentHeight * 0.22f)
                                // The control height never rises above the top inset, keeping the
                                // arc below the toolbar band.
                                val control = max(min(start.y, end.y) - arc, viewport.top)
                                val path = Path().apply {
                                    moveTo(start.x, start.y)
                                    // Both control points share one height at 30% and 70% of the
                                    // span, giving a symmetric hump.
                                    cubicTo(
                                        start.x + (end.x - start.x) * 0.30f,
                                        control,
                                        start.x + (end.x - start.x) * 0.70f,
                                        control,
                                        end.x,
                                        end.y,
                                    )
                                }
                                // The measure is kept with the path so the draw phase can place
                                // moving dots by length without remeasuring.
                                val measure = PathMeasure()
                                measure.setPath(path, false)
                                add(Triple(path, measure, start to end))
                            }
                        }
                    }
                    // Runs every frame; this is the only place dash and nodePulse are read.
                    onDrawBehind {
                        // Dots animate while connecting as well as when connected, but the route
                        // turns green only once connected.
                        val active = connected || connecting
                        val routeColor = if (connected) NexoraGreen else NexoraBlue
                        drawRect(sea)
                        // Clipping keeps the neighbouring world copies from painting outside the
                        // canvas.
                        clipRect(0f, 0f, size.width, size.height) {
                            repeats.forEach { tile ->
                                withTransform({
                                    // Translate first and then scale about the origin, so source
                                    // coordinate (0,0) lands at the tile's screen offset.
                                    translate(offsetX + tile * worldWidth, offsetY)
                                    scale(unit, unit, pivot = Offset.Zero)
                                }) {
                                    // With step 6 the columns are indices 0, 6, …, 72, so both
                                    // edge lines are included.
                                    for (index in 0..72 step gridStep) {
                                        val x = MapSourceWidth * index / 72f
                                        drawLine(NexoraIce.copy(alpha = 0.045f), Offset(x, 0f), Offset(x, MapSourceHeight), strokeWidth = 0.6.dp.toPx() / unit)
                                    }
                                    for (index in 0..36 step gridStep) {
                                        val y = MapSourceHeight * index / 36f
                                        drawLine(NexoraIce.copy(alpha = 0.045f), Offset(0f, y), Offset(MapSourceWidth, y), strokeWidth = 0.6.dp.toPx() / unit)
                                    }
                                    // Land, texture and outlines appear only after the land path
                                    // has loaded.
                                    landPath?.let { path ->
                                        drawPath(path, land)
                                        if (textureAlpha > 0f) {
                                            // The texture is clipped to land and stretched to the
                                            // 1000 × 500 source size, so it lines up with the
                                            // paths whatever the bitmap's pixel size.
                                            withTransform({ clipPath(path, ClipOp.Intersect) }) {
                                                texture?.let { image ->
                                                    drawImage(image, dstSize = IntSize(1000, 500), alpha = textureAlpha)
                                                }
                                            }
                                        }
                                        // A wide, faint stroke under a thin, bright one gives
                                        // coastlines a soft glow.
                                        drawPath(path, NexoraBlue.copy(alpha = 0.035f), style = Stroke(width = 1.8.dp.toPx() / unit, join = StrokeJoin.Round))
                                        drawPath(path, NexoraIce.copy(alpha = 0.46f), style = Stroke(width = 0.65.dp.toPx() / unit, join = StrokeJoin.Round))
                                    }
                                    // Borders are skipped at zoom 1 and below, where their alpha
                                    // is zero, and whenever details have not loaded.
                                    if (borderAlpha > 0f) {
                                        details?.let {
                                            drawPath(
                                                it.borders,
                                                NexoraIce.copy(alpha = borderAlpha),
                                                style = Stroke(width = 0.45.dp.toPx() / unit, cap = StrokeCap.Round, join = StrokeJoin.Round),
                                            )
                                        }
                                    }
                                }
                            }
                            // Context labels are drawn in screen space after the world tiles. The
                            // baseline sits at rect.y minus ascent, so the top of the text aligns
                            // with the top of the placed rect.
                            contextLabels.forEach { label ->
                                val point = label.candidate.point
                                drawCircle(NexoraMuted.copy(alpha = 0.48f), radius = 1.1.dp.toPx(), center = Offset(point.x, point.y))
                                drawContext.canvas.nativeCanvas.drawText(
                                    label.candidate.name,
                                    label.rect.x,
                                    label.rect.y - labelMetrics.ascent,
                                    labelPaint,
                                )
                            }
                            // Each route gets a wide, faint underlay and then a gradient stroke
                            // running from blue at the client through ice to the route colour at
                            // the server.
                            routes.forEach { (path, measure, points) ->
                                val start = points.first
                                val end = points.second
                                drawPath(path, routeColor.copy(alpha = if (active) 0.075f else 0.035f), style = Stroke(width = 7.dp.toPx(), cap = StrokeCap.Round))
                                drawPath(
                                    path,
                                    Brush.linearGradient(
                                        colors = listOf(NexoraBlue, NexoraIce, routeColor),
                                        start = start,
                                        end = end,
                                    ),
                                    alpha = if (active) 0.95f else 0.45f,
                                    style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round),
                                )
                                // Two dots ride each route half a length apart. For example, dash
                                // 0.8 puts them at 0.8 and 0.3 of the length; zero-length routes,
                                // such as when client and server coincide, get none.
                                if (active && measure.length > 0f) {
                                    repeat(2) { index ->
                                        val center = measure.getPosition(measure.length * ((dash + index / 2f) % 1f))
                                        drawCircle(Brush.radialGradient(listOf(NexoraIce.copy(alpha = 0.55f), Color.Transparent), center, 10.dp.toPx()), radius = 10.dp.toPx(), center = center)
                                        drawCircle(NexoraText, radius = 1.7.dp.toPx(), center = center)
                                    }
                                }
                            }
                            // Nodes whose centre is more than 24 dp outside the canvas are
                            // skipped; nearer ones are still drawn so halos at the edge are not
                            // cut off abruptly.
                            projectedNodes.forEachIndexed { index, (node, point) ->
                                val center = Offset(point.x, point.y)
                                val marker = 24.dp.toPx()
                                if (center.x < -marker || center.x > size.width + marker || center.y < -marker || center.y > size.height + marker) return@forEachIndexed
                                val highlighted = node.active || node.selected
                                // The first matching case wins, so an active node that is not
                                // connected and not selected falls through to the reachability and
                                // default colours.
                                val nodeColor = when {
                                    node.active && connected -> NexoraGreen
                                    node.selected -> NexoraBlue
                                    !node.reachable -> NexoraMuted
                                    else -> NexoraIce
                                }
                                val haloRadius = if (highlighted) 17.dp.toPx() else 7.dp.toPx()
                                // Idle halos flicker between alpha 0.20 and 0.36, with the phase
                                // shifted by list index so neighbouring nodes do not pulse
                                // together.
                                val haloAlpha = if (highlighted) nodePulse else 0.20f + abs(sin(dash * 6.28f + index)).toFloat() * 0.16f
                                drawCircle(
                                    brush = Brush.radialGradient(listOf(nodeColor.copy(alpha = haloAlpha * 0.60f), Color.Transparent), center, haloRadius),
                                    radius = haloRadius,
                                    center = center,
                                )
                                drawCircle(nodeColor, radius = if (highlighted) 4.dp.toPx() else 1.9.dp.toPx(), center = center)
                                if (highlighted) drawCircle(nodeColor.copy(alpha = 0.90f), radius = 8.dp.toPx(), center = center, style = Stroke(1.3.dp.toPx()))
                            }
                            // The client marker is drawn after the nodes so it stays on top of any
                            // node at the same spot.
                            clientScreen?.let { point ->
                                val center = Offset(point.x, point.y)
                                drawCircle(Brush.radialGradient(listOf(NexoraBlue.copy(alpha = nodePulse * 0.38f), Color.Transparent), center, 22.dp.toPx()), radius = 22.dp.toPx(), center = center)
                                drawCircle(NexoraIce, radius = 4.dp.toPx(), center = center)
                                drawCircle(NexoraBlue, radius = 9.dp.toPx(), center = center, style = Stroke(1.5.dp.toPx()))
                            }
                            // Leader lines join each pin to the point on its card that rect.leader
                            // returns; they are drawn on the canvas under the card composables.
                            callouts.zip(labelRects).forEach { (callout, rect) ->
                                val leader = rect.leader(callout.pin)
                                drawLine(callout.color.copy(alpha = 0.40f), Offset(callout.pin.x, callout.pin.y), Offset(leader.x, leader.y), 1.dp.toPx())
                            }
                        }
                    }
                },
        ) {}
        // The toolbar sits inside the 56 dp top inset that the viewport keeps free of map content.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xED03101E))
                .border(0.75.dp, NexoraIce.copy(alpha = 0.18f), RoundedCornerShape(16.dp)),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The zoom factors are reciprocals (1.6 × 0.625 = 1), and either button switches the
            // map to manual mode starting from the current camera.
            MapTool("−", "Уменьшить карту", "nexora-map-zoom-out", Modifier.width(48.dp)) {
                manualCamera = camera.zoomBy(0.625f, viewport)
            }
            MapTool("+", "Увеличить карту", "nexora-map-zoom-in", Modifier.width(48.dp)) {
                manualCamera = camera.zoomBy(1.6f, viewport)
            }
            // The button shows as selected only when the manual camera equals the world camera; a
            // later zoom clears that highlight.
            MapTool("Мир", "Показать весь мир", "nexora-map-world", Modifier.width(if (compactControls) 48.dp else 76.dp), selected = manualCamera == WorldMapCamera.WORLD, icon = AiIcons.servers, iconOnly = compactControls) {
                manualCamera = WorldMapCamera.WORLD
            }
            // Clearing the manual camera returns to the fitted camera, and the button is
            // highlighted whenever no manual zoom is set.
            MapTool("Маршрут", "Масштаб по маршруту", "nexora-map-fit", Modifier.width(if (compactControls) 48.dp else 104.dp), selected = manualCamera == null, icon = AiIcons.routing, iconOnly = compactControls) {
                manualCamera = null
            }
        }
        // Cards are real composables over the canvas; their reported heights go into labelHeights,
        // which changes both the card height and the placement in a later composition.
        callouts.zip(labelRects).forEach { (callout, rect) ->
            MapPinLabel(
                callout = callout,
                rect = rect,
                modifier = Modifier.onSizeChanged { labelHeights[callout.key] = it.height.toFloat() },
            )
        }
        // The footer reports missing coordinates if either endpoint is absent; otherwise it says
        // whether the zoom is fitted or manual.
        Text(
            text = if (clientPoint == null || serverPoint == null) {
                "$locationStatus · ожидание координат"
            } else {
                "$locationStatus · ${if (manualCamera == null) "масштаб по маршруту" else "масштаб вручную"}"
            },
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(footerLabelHeight)
                .background(Color(0xD9010914))
                .padding(horizontal = 12.dp, vertical = 5.dp),
            color = NexoraMuted,
            lineHeight = 12.sp,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A 48 dp-high toolbar button whose look depends on keyboard focus first and the selected flag
 * second; the whole box carries the accessibility description and button role.
 */
@Composable
private fun MapTool(text: String, description: String, tag: String, modifier: Modifier, selected: Boolean = false, icon: ImageVector? = null, iconOnly: Boolean = false, onClick: () -> Unit) {
    // Focus is tracked so that keyboard or D-pad users get a strong fill and a 2 dp border, which
    // override the selected styling.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .height(48.dp)
            .testTag(tag)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(when {
                focused -> Color(0xFF115C9D)
                selected -> Color(0xFF103650)
                else -> Color.Transparent
            })
            .border(
                width = if (focused) 2.dp else 0.75.dp,
                color = when {
                    focused -> NexoraText
                    selected -> NexoraIce.copy(alpha = 0.35f)
                    else -> Color.Transparent
                },
                shape = shape,
            )
            .semantics { contentDescription = description }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                // The icon has no description of its own because the enclosing box already exposes
                // one.
                Icon(icon, contentDescription = null, modifier = Modifier.size(if (iconOnly) 22.dp else 18.dp), tint = NexoraText)
            }
            // The "+" and "−" labels use 24 sp so the glyphs read as icons; the check must use the
            // same minus character that the zoom-out call passes.
            if (!iconOnly) Text(
                text,
                color = NexoraText,
                fontSize = if (text == "+" || text == "−") 24.sp else 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Draws one callout card at the pixel rect chosen by placement, with a fixed width and a height
 * that follows its content so the caller can measure it.
 */
@Composable
private fun MapPinLabel(callout: MapCityCallout, rect: WorldMapLabelRect, modifier: Modifier) {
    val density = LocalDensity.current
    val shape = RoundedCornerShape(13.dp)
    Column(
        modifier = Modifier
            .offset { IntOffset(rect.x.roundToInt(), rect.y.roundToInt()) }
            .width(with(density) { rect.width.toDp() })
            .then(modifier)
            .testTag("nexora-map-label-${callout.key}")
            .semantics(mergeDescendants = false) {
                // The spoken prefix is chosen by key: "client" gets the client wording and any
                // other key the server wording.
                contentDescription = "${if (callout.key == "client") "Город клиента: " else "Город сервера: "}${callout.city}"
            }
            .clip(shape)
            .background(Color(0xF2020D1B))
            .border(0.75.dp, callout.color.copy(alpha = 0.34f), shape)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            callout.title,
            color = NexoraMuted,
            fontSize = 10.sp,
            lineHeight = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The city can wrap to two lines, which is why real card heights differ from the estimate.
        Text(
            callout.city,
            color = callout.color,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontSize = 14.sp,
            lineHeight = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Server-screen variant of the hero map that always uses the landscape corner radius and a 280 dp
 * requested height.
 */
@Composable
fun AiServerMapPanel(
    nodes: List<AiMapNode>,
    clientLocation: AiMapLocation?,
    connected: Boolean,
    connecting: Boolean,
    locationStatus: String,
    modifier: Modifier = Modifier,
) {
    AiHomeMapHero(
        connected = connected,
        clientLocation = clientLocation,
        nodes = nodes,
        landscape = true,
        modifier = modifier,
        mapHeight = 280.dp,
        connecting = connecting,
        locationStatus = locationStatus,
    )
}

/**
 * Each line with a semicolon after its first character contributes the path data following that
 * first semicolon; the text before it is ignored. Any exception discards the whole land path, so
 * land is either complete or absent.
 */
private fun buildLandPath(resources: Resources): Path? = try {
    val path = Path()
    resources.openRawResource(R.raw.world_atlas).bufferedReader().useLines { lines ->
        lines.forEach { line ->
            val separator = line.indexOf(';')
            // Path data is in the 1000 × 500 source space that the draw transform scales to the
            // screen.
            if (separator > 0) path.addPath(PathParser().parsePathString(line.substring(separator + 1)).toPath())
        }
    }
    path
} catch (_: Exception) {
    null
}

/**
 * Reads records whose first field picks the kind: "b" adds border path data from the third field,
 * "l" adds a city with default minZoom 2.6, and "c" adds a city with its own minZoom. Unknown
 * kinds and wrong field counts are skipped, but a malformed number throws and makes the whole
 * result null.
 */
private fun buildAtlasDetails(resources: Resources): AtlasDetails? = try {
    val borders = Path()
    val cities = mutableListOf<AtlasCity>()
    resources.openRawResource(R.raw.world_atlas_details).bufferedReader().useLines { lines ->
        lines.forEach { line ->
            val parts = line.split(';', limit = 4)
            when (parts.firstOrNull()) {
                "b" -> if (parts.size == 3) borders.addPath(PathParser().parsePathString(parts[2]).toPath())
                "l" -> if (parts.size == 3) {
                    // The second field holds two comma-separated numbers that form the city's map
                    // point.
                    val point = parts[1].split(',', limit = 2)
                    if (point.size == 2) {
                        cities += AtlasCity(
                            point = WorldMapPoint(point[0].toFloat(), point[1].toFloat()),
                            name = parts[2],
                            minZoom = 2.6f,
                            rank = cities.size,
                        )
                    }
                }
                "c" -> if (parts.size == 4) {
                    val point = parts[1].split(',', limit = 2)
                    if (point.size == 2) {
                        cities += AtlasCity(
                            point = WorldMapPoint(point[0].toFloat(), point[1].toFloat()),
                            name = parts[3],
                            minZoom = parts[2].toFloatOrNull() ?: 2.6f,
                            rank = cities.size,
                        )
                    }
                }
            }
        }
    }
    // Cities are sorted by minZoom, earliest-visible first, with file order among equals.
    AtlasDetails(borders, cities.sortedWith(compareBy<AtlasCity> { it.minZoom }.thenBy { it.rank }))
} catch (_: Exception) {
    null
}

/**
 * Decoding returns null for an unreadable image and the catch covers thrown errors, so a failure
 * only leaves the land untextured.
 */
private fun buildTexture(resources: Resources): ImageBitmap? = try {
    BitmapFactory.decodeResource(resources, R.drawable.nexora_world_atlas)
        ?.asImageBitmap()
} catch (_: Exception) {
    null
}

/**
 * Width of the source coordinate space shared by the atlas paths, border paths and the stretched
 * texture; the height is half of it, matching worldHeight = worldWidth / 2.
 */
private const val MapSourceWidth = 1000f

private const val MapSourceHeight = 500f
