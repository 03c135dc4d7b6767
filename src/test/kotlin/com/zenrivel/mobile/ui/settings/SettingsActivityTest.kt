/*
 * Tests SettingsActivity reached the way a user reaches it. setUp creates an account, syncs it
 * into UserPreferences through PIDataProvider.syncUser, opens ProfileActivity, fires its settings
 * menu item and builds SettingsActivity from the intent the profile started for a result. Tests
 * then edit views or call the activity's callbacks directly and wait with until. They wait for
 * UserPreferences to hold the new value and for buildDirtyProfile to no longer hold the changed
 * key, which they take as the change having been sent. errorShown is the shared check for the
 * error fragment.
 */
package com.zenrivel.mobile.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.work.WorkManager
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.await
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.isCommunityPrivateProfile
import com.zenrivel.mobile.ui.profile.ProfileActivity
import com.zenrivel.mobile.ui.viewmodel.ProfileViewModel
import com.zenrivel.mobile.until
import com.zenrivel.mobile.ui.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayInputStream

/** Settings, opened from the profile's menu, against the stand-in (the challenge period is its app settings'). */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val user by lazy { UserPreferences(app) }
    private lateinit var settings: SettingsActivity

    @Before
    fun setUp() {
        StandIn.fresh()
        StandIn.signUp("sal@example.com")
        // await turns the ok/err callback pair into a blocking call that returns once syncUser
        // reports success.
        await<Unit> { ok, err -> PIDataProvider(app).syncUser(true, { ok(Unit) }, err) }
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.settings, 0)
        val next = shadowOf(profile).nextStartedActivityForResult
        // The profile must start settings for a result with request code 3; the intent of that
        // request builds the activity.
        assertEquals(3, next.requestCode)
        settings = Robolectric.buildActivity(SettingsActivity::class.java, next.intent).setup().get()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Idles the looper, looks up error_fragment_tag and removes the fragment found with commitNow.
     * The next call therefore starts from no error and only sees a new one.
     */
    private fun errorShown() = ShadowLooper.idleMainLooper().let { settings }.supportFragmentManager.findFragmentByTag("error_fragment_tag")?.also {
        settings.supportFragmentManager.beginTransaction().remove(it).commitNow()
    } != null

    @Test
    fun timesKeepTheirRules() {
        val ttl = com.zenrivel.mobile.calc.AppSettings.getInstance(app).challengeTtlMinutes
        settings.findViewById<View>(R.id.first_coach_challenge_time).performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(settings.supportFragmentManager.findFragmentByTag("time_picker_tag"))
        // The test uses the first argument 3 for the challenge time and 4 for the reflection time,
        // as the values it later waits on show. 10:30 for the challenge is refused.
        settings.onTimeSet(3, 10, 30)
        assertEquals(true, errorShown())
        settings.onTimeSet(3, 6, 7)
        ShadowLooper.idleMainLooper()
        // After 6:07 the test expects "06:05" stored and "06:05 AM" shown on the time view.
        until { user.challengeTime == "06:05" }
        assertEquals("06:05 AM", settings.findViewById<TextView>(R.id.first_coach_challenge_time).text.toString())
        // The minute works out to 3 × ttl, since the +5 and −5 cancel. This reflection time is
        // expected to be refused.
        settings.onTimeSet(4, 6, 5 + 3 * ttl - 5)
        assertEquals(true, errorShown())
        settings.onTimeSet(4, 22, 0)
        until { user.reflectionTime == "22:00" }
        assertFalse(errorShown())
    }

    @Test
    fun togglesNamesAndAvatarAreKeptAndSent() {
        val before = user.isFocusOfTheDayNotificationEnabled
        settings.findViewById<View>(R.id.focus_of_the_day).performClick()
        // The toggle counts as sent once the flag has flipped and no "focus" key is left in the
        // dirty profile.
        until { user.isFocusOfTheDayNotificationEnabled != before && !user.buildDirtyProfile().toString().contains("focus") }
        settings.findViewById<TextView>(R.id.first_name_input).text = "Sally"
        // Leaving with back is what saves the edited first name.
        settings.onBackPressed()
        until { user.firstName == "Sally" }

        settings.findViewById<View>(R.id.change_photo).performClick()
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val image = Uri.parse("content://pictures/1")
        // Registers a three-byte stream for the content URI so the activity can read the picked
        // image.
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        until { user.avatarLocal != null }
        // Exactly one job tagged "PI" must carry a tag containing "UploadAvatar".
        assertEquals(1, WorkManager.getInstance().getWorkInfosByTag("PI").get().count { it.tags.any { t -> t.contains("UploadAvatar") } })
    }

    @Test
    fun thePublicProfileSwitchShowsTheStoredValueAndSendsIt() {
        val switch = settings.findViewById<SwitchCompat>(R.id.public_profile)
        assertTrue(switch.isChecked)
        switch.performClick()
        val shown = ViewModelProviders.of(settings).get(ProfileViewModel::class.java).dataHolder
        // Waits until the profile in ProfileViewModel's dataHolder is community-private and the
        // "community" change has left the dirty profile.
        until { PostUtils.getProfile(shown.value).isCommunityPrivateProfile() && !user.buildDirtyProfile().has("community") }
        assertFalse(switch.isChecked)
        val sal = user.userId!!
        StandIn.signUp("ivy@example.com")
        // After StandIn.signUp for a second address, Sal's pages loaded by id must come back
        // private, so the switch reached the server.
        assertTrue(PostUtils.isPrivate(await<JsonObject> { ok, err -> PIDataProvider(app).loadPagesWithDefaults(sal, ok, err) }))
    }

    @Test
    fun fieldsEditedAtOnceAreAllKeptAndSent() {
        val fields = listOf(R.id.first_name_input, R.id.last_name_input, R.id.community_bio_input, R.id.community_website_input)
        val edits = listOf("Sally", "Stone", "Runs at dawn", "sally.example.com")
        fields.zip(edits).forEach { (id, text) -> settings.findViewById<TextView>(id).text = text }
        settings.onBackPressed()
        // All four fields must be stored. "timezone" is expected to remain the only dirty key.
        until { listOf(user.firstName, user.lastName, user.bio, user.webSite) == edits && user.buildDirtyProfile().keySet() == setOf("timezone") }
        val me = await<JsonObject> { ok, err -> PIDataProvider(app).loadPagesWithDefaults(user.userId!!, ok, err) }
        assertEquals(edits, listOf("first_name", "last_name", "bio", "web_site").map { PostUtils.getText(me, it) })
        // A newly built SettingsActivity must show the four saved values.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        until { fields.map { again.findViewById<TextView>(it).text.toString() } == edits }
    }

    @Test
    fun signingOutForgetsTheSessionAndOpensTheWelcomeScreen() {
        // Signing out must finish settings, start WelcomeActivity, and drop both the token and the
        // session.
        settings.findViewById<View>(R.id.sign_out).performClick()
        until { settings.isFinishing }
        assertEquals(WelcomeActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertNull(user.token)
        assertFalse(user.hasAuthSession())
    }
}
