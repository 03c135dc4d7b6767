/*
 * Keeps per-key highlighted flags in a private shared preferences file, reached through one lazily
 * created instance.
 */
package com.zenrivel.mobile.repository

import android.content.Context

class HighlightStore private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("highlight_items", Context.MODE_PRIVATE)

    /**
     * Re-reads each stored key with getBoolean, so the map holds the boolean values written by
     * setHighlighted.
     */
    fun getAllHighlights(): Map<String, Boolean> =
            prefs.all.mapValues { prefs.getBoolean(it.key, false) }

    fun isHighlighted(key: String) = prefs.getBoolean(key, false)

    fun clear() = prefs.edit().clear().apply()

    fun setHighlighted(key: String, highlighted: Boolean) {
        prefs.edit().putBoolean(key, highlighted).apply()
    }

    companion object {
        private var instance: HighlightStore? = null

        /**
         * Synchronized so concurrent first calls create only one instance, which holds the
         * application context.
         */
        fun getInstance(context: Context): HighlightStore {
            synchronized(HighlightStore::class.java) {
                if (instance == null) instance =
                        HighlightStore(context.applicationContext)
                return instance ?: throw RuntimeException()
            }
        }
    }
}
