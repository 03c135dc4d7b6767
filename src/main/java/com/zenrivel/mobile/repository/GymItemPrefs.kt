/*
 * Stores per-item locked and new flags in private gym_items preferences, keyed by the item key
 * plus a _locked or _new suffix.
 */
package com.zenrivel.mobile.repository

import android.content.Context
import android.content.SharedPreferences

class GymItemPrefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("gym_items", Context.MODE_PRIVATE)

    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * Unset items read as locked, but a null key reads unlocked; key a with no a_locked entry
     * gives true.
     */
    fun isLocked(key: String?): Boolean {
        return key?.let { prefs.getBoolean("${key}_locked", true) } ?: false
    }

    fun isNew(key: String?): Boolean {
        return key?.let { prefs.getBoolean("${key}_new", false) } ?: false
    }

    fun setLocked(key: String?, value: Boolean) {
        key?.let { prefs.edit().putBoolean("${key}_locked", value).apply() }
    }

    fun setNew(key: String?, value: Boolean) {
        key?.let { prefs.edit().putBoolean("${key}_new", value).apply() }
    }
}
