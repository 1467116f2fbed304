/*
 * Turns multitouch transform gestures on the world map into a nullable manual camera held in
 * shared Compose state, kept apart from the current camera it reads. Rotation from the detector is
 * ignored, so only zoom and pan change the camera, each computed against the viewport.
 */
package site.talnenor.nexora.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import site.talnenor.nexora.location.WorldMapCamera
import site.talnenor.nexora.location.WorldMapScreenPoint
import site.talnenor.nexora.location.WorldMapViewport

private class WorldMapGestureHandler(
    private val viewport: WorldMapViewport,
    private val manualCamera: MutableState<WorldMapCamera?>,
    private val currentCamera: State<WorldMapCamera>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Zoom around the gesture centroid, then pan; the result becomes the manual camera.
        detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
            manualCamera.value = (manualCamera.value ?: currentCamera.value)
                .zoomBy(zoom, viewport, WorldMapScreenPoint(centroid.x, centroid.y))
                .panBy(pan.x, pan.y, viewport)
        }
    }
}
