/*
 * Parses bundled JSON land polygons once into a single closed Path on a 1000 by 500 canvas and
 * caches it for every later caller, using double-checked locking on a volatile field.
 */
package site.talnenor.nexora.ui

import android.content.res.Resources
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import org.json.JSONArray
import site.talnenor.nexora.R

internal object WorldLandCache {
    @Volatile private var cached: Path? = null

    fun load(resources: Resources): Path {
        cached?.let { return it }
        return synchronized(this) {
            cached?.let { return it }
            val json = resources.openRawResource(R.raw.nexora_world_land)
                .bufferedReader().use { it.readText() }
            val polygons = JSONArray(json)
            Path().apply {
                // EvenOdd leaves areas covered an even number of times unfilled, so nested rings
                // render as holes.
                fillType = PathFillType.EvenOdd
                for (i in 0 until polygons.length()) {
                    val polygon = polygons.getJSONArray(i)
                    for (j in 0 until polygon.length()) {
                        val point = polygon.getJSONArray(j)
                        val x = point.getDouble(0).toFloat() * 1000f
                        val y = point.getDouble(1).toFloat() * 500f
                        if (j == 0) moveTo(x, y) else lineTo(x, y)
                    }
                    // Closes each polygon back to its first point.
                    close()
                }
            }.also { cached = it }
        }
    }
}
