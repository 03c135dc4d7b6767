/*
 * Keeps the last level saved for each target as one int per target key in private shared
 * preferences. A single process-wide instance is created lazily from the application context.
 */
package com.zenrivel.mobile.ui.level

import android.content.Context
import android.content.SharedPreferences

class LevelUpPrefs private constructor(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("level_up", Context.MODE_PRIVATE)

    fun hasReachedLevel(target: String, level: Int): Boolean {
        // A key never saved reads as 0, so with saved 3, level 3 counts as reached and level 4
        // does not.
        return preferences.getInt(target, 0) >= level
    }

    fun saveLevel(target: String, level: Int) {
        // apply writes asynchronously and overwrites the stored value even when the new level is
        // lower.
        preferences.edit().putInt(target, level).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    companion object {
        private var instance: LevelUpPrefs? = null

        fun getInstance(context: Context): LevelUpPrefs {
            // The lock keeps concurrent first calls from building two instances; the application
            // context avoids holding an activity.
            synchronized(LevelUpPrefs::class.java) {
                if (instance == null) {
                    instance = LevelUpPrefs(context.applicationContext)
                }
                return instance ?: throw RuntimeException()
            }
        }
    }
}
