/*
 * Tests that AppSettings stores the server's settings JSON and serves typed values from it, gives
 * defaults when keys are absent, and looks up levels by muscle score against each level's
 * threshold.
 */
package com.zenrivel.mobile.calc

import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getTitle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val settings = AppSettings.getInstance(RuntimeEnvironment.getApplication())

    @Test
    fun savesServerSettingsAndLooksUpLevels() {
        // Nothing has been saved in a fresh application, so a sync is due; saving must clear that,
        // which the last assertion checks.
        assertTrue(settings.isSyncDue)
        settings.saveSettings(PostUtils.parseJson(
            """{"pq": {"charge_per_rep": 3.5, "max_reps_per_day": 40,
                  "levels": [{"id": "l0", "title": "Novice", "muscle": 0}, {"id": "l1", "title": "Adept", "muscle": 10},
                             {"id": "l2", "title": "Master", "muscle": 25}],
                  "challenge_deck": {"challenge_ttl_minutes": 120}},
                "powers": {"saboteur_buster": {"levels": [{"title": "Judge"}]}},
                "self_command_deck": {"challenges_count": 5}}"""
        )!!)
        assertEquals(3.5f, settings.chargePerRep)
        assertEquals(40, settings.maxRepsPerDay)
        assertEquals(120, settings.challengeTtlMinutes)
        assertEquals(5, settings.selfCommandChallengesCount)
        assertEquals("Judge", settings.saboteurBusterLevels!![0].asJsonObject.getTitle())
        // Muscle 12 lies between Adept's 10 and Master's 25, so Adept at index 1 is its level, and
        // the next level's 25 is the threshold reported.
        assertEquals(1, settings.findLevelIndex(12))
        assertEquals("Adept", settings.getTitleForMuscle(12))
        assertEquals(25, settings.getMuscleThreshold(12))
        // Beyond the last level's 25, the threshold stays at 25.
        assertEquals(25, settings.getMuscleThreshold(30))
        assertFalse(settings.isSyncDue)
    }

    @Test
    fun absentKeysFallBackToDefaults() {
        settings.saveSettings(PostUtils.parseJson("{}")!!)
        assertEquals(180, settings.challengeTtlMinutes)
        assertEquals(2.777f, settings.chargePerRep)
        assertEquals(0.2083f, settings.chargeDrainPerMinute)
        assertEquals(36, settings.targetRepsPerDay)
        assertEquals("8.7237 * (pq_reps ^ 0.5)", settings.muscleFormula)
        assertEquals(null, settings.sagePowersLevels)
        // With no levels saved, lookups give index 0 and an empty title.
        assertEquals(0, settings.findLevelIndex(12))
        assertEquals("", settings.getTitleForMuscle(12))
    }
}
