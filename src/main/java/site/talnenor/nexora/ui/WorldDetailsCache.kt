/*
 * Parses a bundled JSON resource once into country border outlines and a rank-sorted city list,
 * then hands that same result to every later caller through double-checked locking. Borders become
 * one Path scaled to a 1000 by 500 canvas, while cities keep unscaled coordinates.
 */
package site.talnenor.nexora.ui

import android.content.res.Resources
import androidx.compose.ui.graphics.Path
import kotlin.math.abs
import org.json.JSONObject
import site.talnenor.nexora.R
import site.talnenor.nexora.location.WorldMapPoint

internal object WorldDetailsCache {
    /**
     * Written only inside the lock; volatile lets the unlocked fast path see a fully built result.
     */
    @Volatile private var cached: AtlasDetails? = null

    fun load(resources: Resources): AtlasDetails {
        cached?.let { return it }
        return synchronized(this) {
            // Rechecks under the lock so threads that waited while another parsed reuse its
            // result.
            cached?.let { return it }
            val json = resources.openRawResource(R.raw.nexora_world_details)
                .bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            val bordersArray = root.getJSONArray("borders")
            val bordersPath = Path()
            var previousX = 0f
            for (i in 0 until bordersArray.length()) {
                val ringArray = bordersArray.getJSONArray(i)
                for (j in 0 until ringArray.length()) {
                    val point = ringArray.getJSONArray(j)
                    // Scales x by 1000 and y by 500, so a point of 0.25, 0.4 lands at 250, 200.
                    val x = point.getDouble(0).toFloat() * 1000f
                    val y = point.getDouble(1).toFloat() * 500f
                    // A jump wider than half the map wraps around the edge, so start a new segment
                    if (j == 0 || abs(x - previousX) > 500f) {
                        bordersPath.moveTo(x, y)
                    } else {
                        bordersPath.lineTo(x, y)
                    }
                    // Example: an x of 995 followed by 2 differs by 993, so the second point
                    // starts a new segment.
                    previousX = x
                }
            }
            val citiesArray = root.getJSONArray("cities")
            val cities = (0 until citiesArray.length()).map { index ->
                val item = citiesArray.getJSONObject(index)
                val point = item.getJSONArray("point")
                AtlasCity(
                    name = item.getString("name"),
                    point = WorldMapPoint(point.getDouble(0).toFloat(), point.getDouble(1).toFloat()),
                    rank = item.getInt("rank"),
                    minZoom = item.getDouble("minZoom").toFloat(),
                    population = item.getLong("population"),
                )
            }.sortedWith(compareBy<AtlasCity> { it.rank }.thenByDescending { it.population })
            AtlasDetails(bordersPath, cities).also { cached = it }
        }
    }
}
