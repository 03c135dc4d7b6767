/*
 * Caches server-provided settings in a private SharedPreferences file and returns them through
 * typed getters with built-in defaults. saveSettings parses a settings JsonObject through
 * PostUtils and writes the scalar values, the level table as indexed keys and a sync timestamp in
 * one editor. The level lookups scan the pq_level_N_muscle keys from the highest index down, so
 * they expect the thresholds in ascending order.
 */
package com.zenrivel.mobile.calc

import com.zenrivel.mobile.repository.getSaboteurBuster
import com.zenrivel.mobile.repository.getSagePowers
import com.zenrivel.mobile.repository.getTitle
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils
import java.util.Locale

class AppSettings private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    val challengeTtlMinutes: Int
        get() = prefs.getInt("challenge_ttl_m", 180)

    val chargeDrainPerMinute: Float
        get() = prefs.getFloat("charge_drain_per_m", 0.2083f)

    val chargePerRep: Float
        get() = prefs.getFloat("charge_per_rep", 2.777f)

    val maxRepsPerDay: Int
        get() = prefs.getInt("max_reps_per_d", 50)

    val targetRepsPerDay: Int
        get() = prefs.getInt("target_reps_per_d", 36)

    private val lastSyncTimestamp: Long
        get() = prefs.getLong("last_sync_timestamp", 0)

    val selfCommandChallengesCount: Int
        get() = prefs.getInt("self_command_challenges_count", 9)

    /**
     * Stored as an array's JSON string and parsed again on each read; null when the key is absent.
     */
    val sagePowersLevels: JsonArray?
        get() {
            val json = prefs.getString("sage_powers_levels", null)
            return if (json != null) {
                PostUtils.gson.fromJson(json, JsonArray::class.java)
            } else {
                null
            }
        }

    val muscleFormula: String
        get() = prefs.getString("muscle_formula", "8.7237 * (pq_reps ^ 0.5)") ?: "8.7237 * (pq_reps ^ 0.5)"

    private val levelCount: Int
        get() = prefs.getInt("pq_levels_count", 0)

    /**
     * Locale.US keeps the index in ASCII digits, so the key matches the one saveSettings wrote.
     */
    fun getLevelTitle(index: Int): String? {
        val key = String.format(Locale.US, "pq_level_%d_title", index)
        return prefs.getString(key, "")
    }

    private fun getLevelMuscle(index: Int): Int {
        val key = String.format(Locale.US, "pq_level_%d_muscle", index)
        return prefs.getInt(key, 0)
    }

    /**
     * Returns the threshold of the level above the one reached, or the top threshold once the last
     * level is reached. With thresholds [0, 10, 25]: 12 matches index 1 and returns 25; 30 matches
     * index 2, the last, and returns 25. A value below every threshold falls through to index 0's
     * threshold.
     */
    fun getMuscleThreshold(level: Int): Int {
        val count = levelCount
        // reversed search
        if (count > 0) {
            for (i in count - 1 downTo 0) {
                if (getLevelMuscle(i) <= level) {
                    return if (i + 1 == count) {
                        getLevelMuscle(i)
                    } else {
                        getLevelMuscle(i + 1)
                    }
                }
            }
        }
        return getLevelMuscle(0)
    }

    /**
     * Returns the highest index whose threshold is at or below muscle. With [0, 10, 25], 12 gives
     * 1. It returns 0 when nothing matches or no levels are stored.
     */
    fun findLevelIndex(muscle: Int): Int {
        val count = levelCount
        if (count > 0) {
            for (i in count - 1 downTo 0) {
                if (getLevelMuscle(i) <= muscle) {
                    return i
                }
            }
        }
        return 0
    }

    /**
     * Uses the same descending scan as findLevelIndex and returns that level's title, or "" when
     * no level matches.
     */
    fun getTitleForMuscle(muscle: Int): String {
        val count = levelCount
        if (count > 0) {
            for (i in count - 1 downTo 0) {
                if (getLevelMuscle(i) <= muscle) {
                    return getLevelTitle(i) ?: ""
                }
            }
        }
        return ""
    }

    val saboteurBusterLevels: JsonArray?
        get() {
            val json = prefs.getString("saboteur_buster_levels", null)
            return if (json != null) {
                PostUtils.gson.fromJson(json, JsonArray::class.java)
            } else {
                null
            }
        }

    /**
     * 6 * 60 * 60 * 1000 is 21,600,000 ms, six hours. With no stored timestamp the default of 0
     * makes a sync due at once.
     */
    val isSyncDue: Boolean
        get() = System.currentTimeMillis() - lastSyncTimestamp > 6 * 60 * 60 * 1000

    fun clear2() { prefs.edit().clear().apply() }

    fun saveSettings(settingsObject: JsonObject) {
        // All writes go through this one editor and are committed together by the apply at the
        // end.
        val editor = prefs.edit()
        val settingsParsed = PostUtils.getPqSettings(settingsObject)

        // Each fallback equals the matching getter's default, so a missing field reads back the
        // same as an absent key.
        editor.putFloat("charge_drain_per_m", PostUtils.getChargeDrainPerMinute(settingsParsed)?.toFloat() ?: 0.2083f)
        editor.putFloat("charge_per_rep", PostUtils.getChargePerRep(settingsParsed)?.toFloat() ?: 2.777f)
        editor.putInt("max_reps_per_d", PostUtils.getMaxRepsPerDay(settingsParsed)?.toInt() ?: 50)
        editor.putInt("target_reps_per_d", PostUtils.getTargetRepsPerDay(settingsParsed)?.toInt() ?: 36)
        editor.putString("muscle_formula", PostUtils.getMuscleFormula(settingsParsed) ?: "8.7237 * (pq_reps ^ 0.5)")
        
        val pqGrowth = PostUtils.getPqGrowth(settingsParsed)
        editor.putInt("atrophy_delay_d", PostUtils.getAtrophyDelayDays(pqGrowth)?.toInt() ?: 3)
        editor.putInt("atrophy_pq_reps_per_d", PostUtils.getAtrophyPqRepsPerDay(pqGrowth)?.toInt() ?: 8)
        
        val challengeDeck = PostUtils.getChallengeDeck(settingsParsed)
        editor.putInt("challenge_ttl_m", PostUtils.getChallengeTtlMinutes(challengeDeck)?.toInt() ?: 180)

        val levels = PostUtils.getLevels(settingsParsed)
        // The getters loop only up to this count, so indexed keys left over from a longer earlier
        // table are ignored.
        editor.putInt("pq_levels_count", levels?.size() ?: 0)
        levels?.forEachIndexed { i, level ->
            val levelItem = level?.asJsonObject
            editor.putString(String.format(Locale.US, "pq_level_%d_title", i), 
                levelItem.getTitle())
            editor.putString(String.format(Locale.US, "pq_level_%d_id", i), 
                PostUtils.getId(levelItem))
            editor.putInt(String.format(Locale.US, "pq_level_%d_muscle", i), 
                PostUtils.getMuscle(levelItem)?.toInt() ?: 0)
        }

        // The powers and the self-command deck are read from the raw settingsObject, not from the
        // parsed PQ settings.
        val sab = PostUtils.getPowers(settingsObject)
        val sabTitles = PostUtils.getLevels(if (sab != null) sab.getSaboteurBuster() else null)
        val sgTitles = sab?.let { it.getSagePowers() }?.let { PostUtils.getLevels(it) }
        
        editor.putString("saboteur_buster_levels", sabTitles?.toString())
        editor.putString("sage_powers_levels", sgTitles?.toString())
        
        val selfCommandDeck = PostUtils.getSelfCommandDeck(settingsObject)
        editor.putInt("self_command_challenges_count", PostUtils.getChallengesCount(selfCommandDeck)?.toInt() ?: 9)
        
        editor.putLong("last_sync_timestamp", System.currentTimeMillis())
        editor.apply()
    }

    companion object {
        private var instance: AppSettings? = null

        fun getInstance(context: Context): AppSettings {
            synchronized(AppSettings::class) {
                return instance ?: AppSettings(context.applicationContext)
            }
        }
    }
}
