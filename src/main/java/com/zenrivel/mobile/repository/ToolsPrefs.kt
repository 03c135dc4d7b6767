/*
 * Stores per-tool flags and a timestamp in a private shared preferences file, one key per tool id
 * and suffix, through one lazily created instance. Each accessor ignores a null id, so setters
 * write nothing and getters return their defaults.
 */
package com.zenrivel.mobile.repository

import android.content.Context
import java.util.Locale

class ToolsPrefs private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("tools_items", Context.MODE_PRIVATE)

    fun setNew(id: String?, isNew: Boolean) {
        id?.let {
            // Locale.US keeps the key text the same on every device locale, so the id abc gives
            // the key abc_new.
            val key = String.format(Locale.US, "%s_new", it)
            prefs.edit().putBoolean(key, isNew).apply()
        }
    }

    fun isNew(id: String?): Boolean {
        return id?.let {
            val key = String.format(Locale.US, "%s_new", it)
            // The inner return leaves isNew directly, and the elvis only supplies false for a null
            // id.
            return prefs.getBoolean(key, false)
        } ?: false
    }

    fun setLocked(id: String?, locked: Boolean) {
        id?.let {
            val key = String.format(Locale.US, "%s_locked", it)
            prefs.edit().putBoolean(key, locked).apply()
        }
    }

    fun getLocked(id: String?): Boolean? {
        return id?.let {
            val key = String.format(Locale.US, "%s_locked", it)
            // Returns null when the locked state was never stored, which tells an unset state
            // apart from false.
            return if (prefs.contains(key)) prefs.getBoolean(key, true) else null
        }
    }

    fun setLastPowerPointsTime(id: String?, time: Long) {
        id?.let {
            val key = String.format(Locale.US, "%s_last_power_points_time", it)
            prefs.edit().putLong(key, time).apply()
        }
    }

    fun getLastPowerPointsTime(id: String?): Long {
        return id?.let {
            val key = String.format(Locale.US, "%s_last_power_points_time", it)
            // Zero when no time was stored for this id.
            return prefs.getLong(key, 0L)
        } ?: 0
    }

    companion object {
        private var instance: ToolsPrefs? = null

        fun getInstance(context: Context): ToolsPrefs {
            synchronized(ToolsPrefs::class.java) {
                if (instance == null) instance =
                    ToolsPrefs(context.applicationContext)
                return instance ?: throw RuntimeException()
            }
        }
    }
}
