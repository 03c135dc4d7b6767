/*
 * Lazily builds one shared ExoPlayer SimpleCache in a media folder under the app's cache
 * directory, guarded by a class-level lock, and returns null when that folder cannot be made.
 */
package com.zenrivel.mobile.media.cache

import android.content.Context
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

object CacheProvider {
    private var prefs: Cache? = null

    operator fun get(context: Context): Cache? = synchronized(CacheProvider::class.java) {
        if (prefs == null) {
            val cacheDir = File(context.cacheDir, "media") // making a folder for cache
            // On failure nothing is stored, so each later call tries again.
            val success = cacheDir.exists() || cacheDir.mkdirs()
            prefs = if (cacheDir.takeIf { success } != null) {
                SimpleCache(cacheDir, NoOpCacheEvictor()) } else {
                null
            }
        }
        prefs
    }
}
