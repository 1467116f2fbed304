/*
 * Decodes drawable resources into Compose images and keeps the decoded bitmaps in a process-wide
 * LRU cache keyed by resource id.
 */
package site.talnenor.nexora.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

object AiArtworkCache {
    /**
     * The 24 MiB capacity is counted in bitmap allocation bytes, so large images evict older
     * entries sooner.
     */
    private val bitmaps = object : LruCache<Int, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: Int, value: Bitmap) = value.allocationByteCount
    }

    /**
     * Synchronized so concurrent callers cannot decode and insert the same id at the same time.
     */
    @Synchronized
    fun decode(resources: Resources, id: Int): ImageBitmap? {
        val bitmap = bitmaps[id] ?: BitmapFactory.decodeResource(
            resources,
            id,
            BitmapFactory.Options().apply { inScaled = false }
        )?.also {
            it.prepareToDraw()
            bitmaps.put(id, it)
        }
        return bitmap?.asImageBitmap()
    }
}
