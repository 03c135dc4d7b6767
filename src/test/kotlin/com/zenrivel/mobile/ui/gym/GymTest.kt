/*
 * Drives MainActivity's gym tab, the audio player, its congratulations screen, the manual reps
 * result and the favourites panel under Robolectric. It checks both the views and the PQ logs that
 * reach the server through ApiClient. Every test starts from setUp: a fresh StandIn, an emptied
 * local store and a signed-up user who is online. main() binds the chat and media services before
 * building MainActivity, then waits for the tab's three sections. Started screens are read back
 * through started(), and playback is driven by a MediaFixture that each test creates before
 * tapping play and closes at its end.
 */
package com.zenrivel.mobile.ui.gym

import com.zenrivel.mobile.until
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.api.ApiClient
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.community.PICommunityService
import com.zenrivel.mobile.data.local.DataRepository as LocalStore
import com.zenrivel.mobile.ended
import com.zenrivel.mobile.goOnline
import com.zenrivel.mobile.media.MediaFixture
import com.zenrivel.mobile.media.handMediaService
import com.zenrivel.mobile.offMain
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.audio.AudioActivity
import com.zenrivel.mobile.ui.audio.AudioCongratulationActivity
import com.zenrivel.mobile.ui.audio.showCongratulations
import com.zenrivel.mobile.ui.audio.startAudioActivity
import com.zenrivel.mobile.ui.main.MainActivity
import com.zenrivel.mobile.ui.profile.ProfileActivity
import com.zenrivel.mobile.ui.widget.PQChargeProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The gym tab, the audio player, its congratulations and the favourites, from MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GymTest {
    /**
     * The Robolectric application, used as the Context for the local store, preferences, intents
     * and resources.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // StandIn is reset before the local store is cleared and the user signed up, so each test
        // begins from the same state.
        StandIn.fresh()
        offMain { LocalStore.obtain(app).clearAll() }
        StandIn.signUp("gym@example.com")
        goOnline()
    }

    /** The chat and media services that the screens bind, as Robolectric creates them. */
    private fun services() {
        // The created service's binder is registered for a bind with exactly this Intent
        // (PICommunityService with action "start"), so the screens' bind call receives it.
        val chat = Robolectric.buildService(PICommunityService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, PICommunityService::class.java).setAction("start"),
            ComponentName(app, PICommunityService::class.java), chat.onBind(null))
        handMediaService()
    }

    /** MainActivity with its gym tab's sections shown. */
    private fun main(): Pair<MainActivity, ViewGroup> {
        services()
        // setup() drives MainActivity through create, start and resume, so its fragments,
        // including the one tagged "gym", exist when the next line looks them up.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sections = main.supportFragmentManager.findFragmentByTag("gym")!!.requireView().findViewById<ViewGroup>(R.id.gym_container)
        // The sections are only there some time after setup returns; the card lookups below assume
        // three children, one for each section index from 0 to 2.
        until { sections.childCount == 3 }
        return main to sections
    }

    /** The next activity [from] started of [type] (MainActivity also opens the goal editor). */
    private fun started(from: Activity, type: Class<*>): Intent {
        // Started intents are taken in order and those of other classes are dropped. If the queue
        // runs out first, nextStartedActivity is null and !! ends the loop with a
        // NullPointerException.
        while (true) {
            val next = shadowOf(from).nextStartedActivity!!
            if (next.component?.className == type.name) return next
        }
    }

    /**
     * section picks the child of gym_container, and slot 0, 1 or 2 picks first, second or third
     * inside it. For example, card(sections, 0, 2) is the first section's third card; a slot
     * outside 0 to 2 throws IndexOutOfBoundsException.
     */
    private fun card(sections: ViewGroup, section: Int, slot: Int) =
        sections.getChildAt(section).findViewById<View>(listOf(R.id.first, R.id.second, R.id.third)[slot])

    /** The profile opened from the toolbar's avatar shows the charge of [reps] reps. */
    private fun assertChargeInProfile(main: MainActivity, reps: Int) {
        // The avatar is an item on the day tab's toolbar, not the gym tab's, so the toolbar is
        // taken from the daily_focus fragment.
        main.supportFragmentManager.findFragmentByTag("daily_focus")!!.requireView().findViewById<Toolbar>(R.id.toolbar)
            .menu.performIdentifierAction(R.id.profile, 0)
        // ProfileActivity is built from the intent that MainActivity actually started, so the
        // extras it passed are kept.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, started(main, ProfileActivity::class.java)).setup().get()
        val charge = profile.findViewById<PQChargeProgressView>(R.id.pq_charge)
        // The charge is only read once it turns positive, because it is filled in after the
        // profile is shown.
        until { charge.charge > 0 }
        // The expected charge is reps times AppSettings' chargePerRep, converted with toInt, which
        // drops any fraction.
        assertEquals((reps * AppSettings.getInstance(app).chargePerRep).toInt(), charge.charge)
    }

    /**
     * Reads the user's PQ logs from the server with both arguments null, off the main thread. The
     * !! fails the test if no list comes back, and each entry is turned into a JsonObject so
     * callers can filter on type and rep_count.
     */
    private fun pqLogs() = offMain { PostUtils.toMediaList(ApiClient(UserPreferences(app)).getPQLog(null, null)) }!!
        .map { it.asJsonObject }

    @Test
    fun gymTabShowsSectionsExplainsLockedItemsAndMarksAPlayedNewItemSeen() {
        val (main, sections) = main()
        // Section 0 is headed Calm and Focus. Its first card's title is the format string filled
        // with 2, and the card carries the new marker until it is played.
        assertEquals("Calm and Focus", sections.getChildAt(0).findViewById<TextView>(R.id.header).text.toString())
        val breath = card(sections, 0, 0)
        assertEquals(main.getString(R.string.gym_item_title_format, 2), breath.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.VISIBLE, breath.findViewById<View>(R.id.new_indicator).visibility)

        // For this user the first section's third card is locked, and tapping it shows a dialog in
        // the gym fragment's child fragment manager.
        card(sections, 0, 2).performClick()
        // Idling the main looper lets the dialog fragment's transaction commit, so
        // findFragmentByTag finds it with its dialog.
        ShadowLooper.idleMainLooper()
        val gym = main.supportFragmentManager.findFragmentByTag("gym")!!
        val locked = gym.childFragmentManager.findFragmentByTag("item_locked_tag") as DialogFragment
        assertEquals("Reach PQ level 2 to unlock this exercise.",
            locked.dialog!!.findViewById<TextView>(R.id.description).text.toString())

        // The unlocked first card starts AudioActivity in gym mode, passing its section's header
        // and colour as extras.
        breath.performClick()
        val audio = started(main, AudioActivity::class.java)
        assertEquals("gym", audio.getStringExtra("mode"))
        assertEquals("Calm and Focus", audio.getStringExtra("extra_header"))
        assertEquals(R.color.color_gym_2min, audio.getIntExtra("extra_color", 0))
        // The marker clears only some time after the tap, so the test waits for it, looking the
        // card up again on each poll.
        until { card(sections, 0, 0).findViewById<View>(R.id.new_indicator).visibility == View.GONE }
    }

    @Test
    fun audioPlayerPlaysPausesSeeksAndEndsInTheCongratulations() {
        val (main, sections) = main()
        card(sections, 1, 0).performClick()
        // A 15-second fixture leaves the progress bar room for the 2, 12 and 3 marks checked
        // below.
        val media = MediaFixture(seconds = 15)
        val intent = started(main, AudioActivity::class.java)
        // The item is read from the started intent, its gym link pointed at the fixture's uri,
        // reps_per_minute set to 60, and then written back into the intent. getAsJsonObject
        // returns the nested object itself, so these edits land in item.
        val item = PostUtils.gson.fromJson(intent.getStringExtra("extra_item"), JsonObject::class.java).apply {
            getAsJsonObject("gym").addProperty("link", media.uri.toString())
            getAsJsonObject("gym").addProperty("reps_per_minute", 60)
        }
        val audio = Robolectric.buildActivity(AudioActivity::class.java, intent.putExtra("extra_item", item.toString())).setup().get()
        val progress = audio.findViewById<android.widget.ProgressBar>(R.id.progress_view)
        // Each tap also advances the fixture by 100, so the player can react before the next
        // check.
        fun click(id: Int) = audio.findViewById<View>(id).performClick().also { media.run(100) }

        click(R.id.play_view)
        // Waits until playback shows the pause button and progress has reached 2.
        media.runUntil { audio.findViewById<View>(R.id.pause_view).visibility == View.VISIBLE && progress.progress >= 2 }
        click(R.id.pause_view)
        assertEquals(View.VISIBLE, audio.findViewById<View>(R.id.play_view).visibility)
        // While paused, forward must bring progress to 12 or more and rewind back to 3 or less.
        click(R.id.forward_view)
        media.runUntil { progress.progress >= 12 }
        click(R.id.rewind_view)
        media.runUntil { progress.progress <= 3 }
        click(R.id.play_view)
        // Playing on to the end starts the congratulations, read back through the fixture; it must
        // be in gym mode with a positive rep count.
        val congrats = media.congratulations(audio)
        assertEquals("gym", congrats.getStringExtra("extra_mode"))
        assertTrue(congrats.getIntExtra("extra_pq_reps", 0) > 0)
        // Returning RESULT_OK from the congratulations makes the player finish.
        shadowOf(audio).receiveResult(congrats, Activity.RESULT_OK, null)
        assertTrue(audio.isFinishing)
        media.close()
    }

    @Test
    fun twoItemsPlayedToTheirEndFromTheTabLogTheirRepsAndChargeThePq() {
        val (main, sections) = main()
        val media = MediaFixture(seconds = 1, step = 100) // the clocks that playback runs on; the stand-in serves the items' media
        // Breathing and Fingertips: two minutes each at six reps a minute
        for (section in listOf(0, 2)) {
            // Slot 0 of sections 0 and 2; each card starts its own AudioActivity, which is built
            // from the started intent.
            card(sections, section, 0).performClick()
            val audio = Robolectric.buildActivity(AudioActivity::class.java, started(main, AudioActivity::class.java)).setup().get()
            audio.findViewById<View>(R.id.play_view).performClick()
            val ended = media.congratulations(audio)
            assertEquals(12, ended.getIntExtra("extra_pq_reps", 0))
            // Submitting each congratulations screen logs its reps, so the two items log 12 + 12.
            Robolectric.buildActivity(AudioCongratulationActivity::class.java, ended).setup().get().findViewById<View>(R.id.submit).performClick()
        }
        media.close()
        // Equality with listOf(12, 12) needs exactly two gym_item logs in that order, so a missing
        // or duplicated log keeps the wait going.
        until { pqLogs().filter { it["type"].asString == "gym_item" }.map { it["rep_count"].asInt } == listOf(12, 12) }
        ended("PI")
        // 24 is the sum of both items' 12 reps.
        assertChargeInProfile(main, 24)
    }

    @Test
    fun audioPlayerInToolModeEndsInTheCongratulationsWithThePowerPoints() {
        // main() is not used here, so the services are bound directly.
        services()
        val media = MediaFixture(seconds = 3)
        // A hand-built tool item: pq_reps, power_points and cool_down are fixed values, and its
        // tool object holds the fixture's uri and a 3-second duration that matches the fixture.
        val tool = JsonObject().apply {
            addProperty("id", "tool_1"); addProperty("title", "Breathe"); addProperty("subtitle", "explore")
            addProperty("pq_reps", 5); addProperty("power_points", 2); addProperty("cool_down", 60)
            add("tool", JsonObject().apply { addProperty("link", media.uri.toString()); addProperty("duration", 3) })
        }
        // A bare AppCompatActivity hosts startAudioActivity, so the only start recorded is the one
        // from that call.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.startAudioActivity("tool", R.color.color_gym_5min, R.drawable.ic_tool_audio_background, tool, "Saboteur Buster", "2026-12-16")
        val audio = Robolectric.buildActivity(AudioActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertEquals("Breathe", audio.findViewById<Toolbar>(R.id.toolbar).title)
        audio.findViewById<View>(R.id.play_view).performClick()
        val congrats = media.congratulations(audio)
        // In tool mode the congratulations carry the item's values unchanged. The subtitle becomes
        // extra_power_target, the last argument of startAudioActivity becomes extra_caught_up_day,
        // and pq_reps 5, power_points 2 and cool_down 60 pass through as they are.
        assertEquals(listOf("tool", "explore", "2026-12-16"), listOf("extra_mode", "extra_power_target", "extra_caught_up_day").map(congrats::getStringExtra))
        assertEquals(listOf(2, 5, 60), listOf("extra_power_points", "extra_pq_reps", "extra_cool_down_s").map { congrats.getIntExtra(it, 0) })
        media.close()
    }

    @Test
    fun congratulationsShowAndLogTheRepsAndThePowerPoints() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Shows the congratulations for a tool with 12 reps and 2 power points, started for a
        // result from a bare host.
        host.showCongratulations("tool", R.color.color_gym_5min, R.drawable.ic_tool_audio_background, "tool_1", 2,
            "explore", 12, 60, null, 458)
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        val congrats = Robolectric.buildActivity(AudioCongratulationActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.congrats_pq_reps_format_string, 12),
            congrats.findViewById<TextView>(R.id.pq_reps).text.toString())
        assertEquals(app.getString(R.string.congrats_pq_charge_format_string, 33),
            congrats.findViewById<TextView>(R.id.pq_charge).text.toString())
        assertEquals(app.resources.getQuantityString(R.plurals.explore_power_points, 2, 2),
            congrats.findViewById<TextView>(R.id.power_points).text.toString())

        // Submit sets RESULT_OK and logs a power_tool entry with the 12 reps. The log is polled
        // because the upload finishes after the tap.
        congrats.findViewById<View>(R.id.submit).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(congrats).resultCode)
        until { pqLogs().any { it["type"].asString == "power_tool" && it["rep_count"].asInt == 12 } }
    }

    @Test
    fun favouritesPanelOpensOnTheFirstTapAndTakesAtMostThree() {
        // Two favourites are stored before the tab is built, so the panel opens already holding
        // them.
        UserPreferences(app).apply { addFavoriteGymItem("gym_body"); addFavoriteGymItem("gym_walk") }
        val (main, sections) = main()
        val panel = main.findViewById<View>(R.id.favorite_gym_items)
        // The first tap on the panel's button opens it; a visible third button and circle layout
        // show that it is open.
        panel.findViewById<View>(R.id.button).performClick()
        until { panel.findViewById<View>(R.id.third).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.circleLayout).visibility)
        // The second button starts an item of the Calm and Focus section.
        panel.findViewById<View>(R.id.second).performClick()
        assertEquals("Calm and Focus", started(main, AudioActivity::class.java).getStringExtra("extra_header"))

        fun audio(section: Int, slot: Int): AudioActivity {
            card(sections, section, slot).performClick()
            return Robolectric.buildActivity(AudioActivity::class.java, started(main, AudioActivity::class.java)).setup().get()
        }
        // Section 2's first card becomes a third favourite. Its add button is tapped only once it
        // has a listener, and its text turning into remove_from_favorites confirms the add.
        val touch = audio(2, 0)
        val add = touch.findViewById<TextView>(R.id.add_remove_favorites)
        until { add.hasOnClickListeners() }
        add.performClick()
        until { add.text.toString() == app.getString(R.string.remove_from_favorites) }

        // With three favourites already stored, adding the breathing item opens the favorite_items
        // dialog instead of adding it at once.
        val breath = audio(0, 0)
        val replace = breath.findViewById<TextView>(R.id.add_remove_favorites)
        until { replace.hasOnClickListeners() && !replace.isSelected }
        replace.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = (breath.supportFragmentManager.findFragmentByTag("favorite_items") as DialogFragment).dialog!!
        // The first entry gets replaced: afterwards the stored set lacks gym_body, so first_item
        // stood for it. The set comparison ignores order.
        dialog.findViewById<View>(R.id.first_item).performClick()
        dialog.findViewById<View>(R.id.submit).performClick()
        until { UserPreferences(app).getFavoriteGymItems() == setOf("gym_breath", "gym_walk", "gym_touch") }
        // A favourite's button removes it.
        until { replace.isSelected }
        replace.performClick()
        until { UserPreferences(app).getFavoriteGymItems() == setOf("gym_walk", "gym_touch") }
    }

    @Test
    fun manualRepsFromThePanelAreLoggedAndChargeThePqOnce() {
        val (main, _) = main()
        val panel = main.findViewById<View>(R.id.favorite_gym_items)
        panel.findViewById<View>(R.id.button).performClick()
        // The panel's first button, once shown, starts ManualGymActivity.
        until { panel.findViewById<View>(R.id.first).visibility == View.VISIBLE }
        panel.findViewById<View>(R.id.first).performClick()
        val manual = started(main, ManualGymActivity::class.java)
        // Hands the result back to MainActivity as if ManualGymActivity had finished with 14 reps.
        shadowOf(main).receiveResult(manual, Activity.RESULT_OK, Intent().putExtra("extra_pq_reps", 14))
        ended("PI")
        until { pqLogs().any { it["type"].asString == "gym_manual" && it["rep_count"].asInt == 14 } }

        assertChargeInProfile(main, 14) // counted once
    }
}
