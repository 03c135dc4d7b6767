package com.zenrivel.mobile.media.cache

import android.content.Context
import c.b.a.b.s0.f0.b_2
import c.b.a.b.s0.f0.q
import c.b.a.b.s0.f0.r
import java.io.File

object CacheProvider {
    private var prefs: b_2? = null

    /**
     * Synchronized so concurrent callers share one instance. If the folder cannot be created, null
     * is returned and not stored, so the next call tries again.
     */
    fun getCache(context: Context): b_2? = synchronized(CacheProvider::class.java) {
        if (prefs == null) {
            val cacheDir = File(context.cacheDir, "media") // making a folder for cache
            val success = cacheDir.exists() || cacheDir.mkdirs()
            prefs = if (cacheDir.takeIf { success } != null) {
                r(cacheDir, q()) } else {
                null
            }
        }
        prefs
    }
}
