/*
 * Checks UserPreferences against a server profile parsed by PostUtils.parseJson. saveProfile fills
 * the flat getters, buildFullProfile rebuilds the nested profile from them, and buildDirtyProfile
 * returns only the keys changed locally. The tests show that local edits queue as dirty keys and
 * survive a later saveProfile, and that setSynced(true) clears them. timezone is expected in each
 * dirty key set checked here. Absent keys read as fixed defaults, and favourites hold at most
 * three items.
 */
package com.zenrivel.mobile.preferences

import com.zenrivel.mobile.repository.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserPreferencesTest {
    /**
     * Built on the Robolectric application, which the runner creates anew for each test, so saved
     * values do not carry from one test to the next.
     */
    private val prefs = UserPreferences(RuntimeEnvironment.getApplication())

    /**
     * The notification and chat flags sit two and three levels deep, so the flat getters must
     * reach into nested objects. The !! fails construction of each test instance if parseJson
     * returns null.
     */
    private val serverProfile = PostUtils.parseJson(
        """{"user_id": "u1", "first_name": "Ann", "goal": "calm", "favorite_gym_items": ["g1"],
            "unlocked_tabs": {"sage_power_tab_unlocked": true},
            "settings": {"notifications": {"reflection_time": "20:30", "chat": {"direct_notification_enabled": true}}},
            "community": {"bio": "hi", "profile_posting_available": true}}"""
    )!!

    @Test
    fun storesTheServerProfileAndGivesOnlyChangedFieldsBack() {
        prefs.saveProfile(serverProfile)
        assertEquals("u1", prefs.userId)
        assertEquals("Ann", prefs.firstName)
        assertEquals("20:30", prefs.reflectionTime)
        assertTrue(prefs.isDirectNotificationEnabled)
        assertTrue(prefs.isProfilePostingAvailable)
        assertEquals(setOf("g1"), prefs.getFavoriteGymItems())

        val full = prefs.buildFullProfile()
        assertEquals("Ann", full.getFirstName())
        assertTrue(full.getUnlockedTabs().isSagePowerTabUnlocked())
        val notifications = full.getSettings().getNotifications()
        assertEquals("20:30", notifications.getReflectionTime())
        assertTrue(notifications.getChat().isDirectNotificationEnabled())
        assertEquals("hi", full.getCommunity().getBio())
        assertTrue(full.getCommunity().isProfilePostingAvailable())

        prefs.goal = "focus"
        val dirty = prefs.buildDirtyProfile()
        // Only goal was set, yet timezone is expected as well: buildDirtyProfile adds it beside
        // the fields that were changed.
        assertEquals(setOf("goal", "timezone"), dirty.keySet())
        assertEquals("focus", dirty.getGoal())
    }

    @Test
    fun absentKeysFallBackToDefaults() {
        // Only first_name is present, so every getter checked below must fall back to its default.
        prefs.saveProfile(PostUtils.parseJson("""{"first_name": "Ann"}""")!!)
        assertEquals("09:00", prefs.challengeTime)
        assertEquals("07:00", prefs.focusOfTheDayNotificationTime)
        assertEquals(0, prefs.completedChallengesCount)
        // An absent favourites key reads as null, not as an empty set.
        assertEquals(null, prefs.getFavoriteGymItems())
        assertFalse(prefs.saboteurSelectionRequired)
    }

    @Test
    fun dirtyFieldsAccumulateNestAndClearOnSync() {
        prefs.saveProfile(serverProfile)
        prefs.bio = "new bio"
        prefs.isPodNotificationEnabled = false
        prefs.reflectionTime = "22:00"
        val dirty = prefs.buildDirtyProfile()
        // Three edits under two parents collapse into two top-level keys. bio goes under
        // community, and the pod flag and reflection time go under settings.notifications.
        assertEquals(setOf("settings", "community", "timezone"), dirty.keySet())
        assertEquals("new bio", dirty.getCommunity().getBio())
        val notifications = dirty.getSettings().getNotifications()
        assertEquals("22:00", notifications.getReflectionTime())
        assertFalse(notifications.getChat().isPodNotificationEnabled())
        // A server copy saved later does not drop the queued edits.
        prefs.saveProfile(serverProfile)
        assertEquals(setOf("settings", "community", "timezone"), prefs.buildDirtyProfile().keySet())

        // Marking the profile synced drops the queued keys, but timezone is still added.
        prefs.setSynced(true)
        assertEquals(setOf("timezone"), prefs.buildDirtyProfile().keySet())
    }

    @Test
    fun keepsAtMostThreeFavourites() {
        // The fourth add is refused rather than evicting the oldest item, so a, b and c remain.
        listOf("a", "b", "c", "d").forEach { prefs.addFavoriteGymItem(it) }
        assertEquals(setOf("a", "b", "c"), prefs.getFavoriteGymItems())
        prefs.removeFavoriteGymItem("b")
        assertEquals(setOf("a", "c"), prefs.getFavoriteGymItems())
        // The favourites edit is dirty and is sent as a JSON array of strings. Sorting makes the
        // check independent of set order.
        assertEquals(listOf("a", "c"), prefs.buildDirtyProfile().getFavoriteGymItems()!!.map { it.asString }.sorted())
    }
}
