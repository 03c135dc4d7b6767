/*
 * Drives the profile area's screens under Robolectric, building each screen from the intent the
 * screen before it started, so extras and request codes are checked along the way. setUp calls
 * StandIn.fresh, empties the local store off the main thread, signs up and runs a sync. Tests then
 * read the server's copy through ApiClient to confirm that points, goals and saboteur choices
 * arrive there. Audio tools are played through MediaFixture and handMediaService, and until polls
 * for every result that arrives asynchronously.
 */
package com.zenrivel.mobile.ui.profile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.api.ApiClient
import com.zenrivel.mobile.media.MediaFixture
import com.zenrivel.mobile.media.handMediaService
import com.zenrivel.mobile.repository.getPoints
import com.zenrivel.mobile.repository.getSaboteurBuster
import com.zenrivel.mobile.repository.getSage
import com.zenrivel.mobile.repository.getSagePowers
import com.zenrivel.mobile.repository.jObj
import com.zenrivel.mobile.ui.audio.AudioActivity
import com.zenrivel.mobile.ui.audio.AudioCongratulationActivity
import com.zenrivel.mobile.ui.widget.AudioToolCard
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.offMain
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.data.local.DataRepository as LocalStore
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.buster.SaboteurBusterActivity
import com.zenrivel.mobile.ui.goal.EditGoalActivity
import com.zenrivel.mobile.ui.goal.GoalWorksheetActivity
import com.zenrivel.mobile.ui.level.LevelUpActivity
import com.zenrivel.mobile.ui.reflection.AllReflectionsActivity
import com.zenrivel.mobile.ui.saboteur.FindMyAssessmentActivity
import com.zenrivel.mobile.ui.saboteur.SaboteursAssessmentResultActivity
import com.zenrivel.mobile.ui.settings.SettingsActivity
import com.zenrivel.mobile.ui.sage.SagePowerActivity
import com.zenrivel.mobile.ui.sage.getShowSagePowerIntent
import com.zenrivel.mobile.ui.viewmodel.AssessmentPreviewViewModel
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
import com.zenrivel.mobile.until
import com.zenrivel.mobile.ui.widget.SaboteurProfileView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The profile screens against the backend stand-in, each opened as the screen before it opens it. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created on first use, which is setUp's sync once the user has signed up.
     */
    private val provider by lazy { PIDataProvider(app) }

    @Before
    fun setUp() {
        StandIn.fresh()
        // Empties the local store off the main thread so that each test starts without stored
        // rows.
        offMain { LocalStore.obtain(app).clearAll() }
        StandIn.signUp("pat@example.com")
        offMain { provider.requestSync() } // the startup sync; the saboteurs' texts come later, with the startup work
    }

    /** Builds the screen that [from] started last, which must be a [type]. */
    private fun <T : Activity> opened(from: Activity, type: Class<T>, requestCode: Int? = null): T {
        val started = started(from)
        // A null requestCode skips this check, so screens started without a result can be opened
        // too; started() reports -1 for those.
        if (requestCode != null) assertEquals(requestCode, started.requestCode)
        assertEquals(type.name, started.intent.component!!.className)
        // setup() takes the screen through create, start and resume with the intent that was
        // actually started, so it sees exactly the extras its caller put in.
        return Robolectric.buildActivity(type, started.intent).setup().get()
    }

    /** The screen that [from] started last, with its request code (-1 for none). */
    private fun started(from: Activity) = shadowOf(from).nextStartedActivityForResult.also { shadowOf(from).nextStartedActivity }

    /**
     * With no tab it uses startProfile on a bare AppCompatActivity host; with a tab it uses
     * getProfileIntent(tab). Either way the host's started intent must name ProfileActivity and is
     * used to build it.
     */
    private fun profile(tab: String? = null): ProfileActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        if (tab == null) host.startProfile() else host.startActivity(host.getProfileIntent(tab))
        return opened(host, ProfileActivity::class.java)
    }

    private fun ProfileActivity.fragment(tag: String): View {
        // Fragments are attached asynchronously, so a view read straight after a tab click could
        // be null; this waits until the tagged fragment has one.
        until { supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return supportFragmentManager.findFragmentByTag(tag)!!.view!!
    }

    /** Plays the tool whose audio screen [from] opened to its end (the stand-in serves its media) and submits the congratulations. */
    private fun playTool(from: Activity) {
        val media = MediaFixture(seconds = 2) // its clocks
        // The fixture is closed in finally, so it is released even when a step in between throws.
        try {
            handMediaService()
            // handMediaService runs first, before AudioActivity is built from the intent that
            // [from] started.
            val audio = opened(from, AudioActivity::class.java)
            audio.findViewById<View>(R.id.play_view).performClick()
            val ended = media.congratulations(audio).also { shadowOf(audio).nextStartedActivity } // off the started screens too
            // The congratulations screen is built from the intent that media.congratulations
            // returned when playback ended, not from the audio screen's record of started screens.
            val congrats = Robolectric.buildActivity(AudioCongratulationActivity::class.java, ended).setup().get()
            // The tests that call playTool read the server's points only after this submit.
            congrats.findViewById<View>(R.id.submit).performClick()
        } finally {
            media.close()
        }
    }

    /** The power's points on the server. */
    private fun serverPoints(power: String) = offMain { ApiClient(UserPreferences(app)).getPowers() }!!.let {
        // saboteur_buster is read at the top level of the powers object, and any other key among
        // the sage powers. For example, "explore" goes getSage, then getSagePowers, then
        // jObj("explore"), then getPoints.
        if (power == "saboteur_buster") it.getSaboteurBuster() else it.getSage().getSagePowers().jObj(power)
    }.getPoints()

    @Test
    fun profileFromTheAvatarShowsItsTabsAndItsMenuOpensSettingsAndAllReflections() {
        val profile = profile()
        profile.fragment("pq")
        // With no saboteurs chosen yet, the saboteurs tab is disabled and its lock is shown.
        assertFalse(profile.findViewById<View>(R.id.saboteurs_tab).isEnabled)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.saboteurs_lock).visibility)

        profile.findViewById<View>(R.id.saboteurs_tab).performClick()
        // no saboteur texts stored yet: the cards wait, the buster entry shows
        assertEquals(View.VISIBLE, profile.fragment("saboteurs").findViewById<View>(R.id.saboteur_buster).visibility)

        profile.findViewById<View>(R.id.sage_tab).performClick()
        val powers = profile.fragment("sage").findViewById<RecyclerView>(R.id.list)
        // Waits for five powers in the adapter. It then forces measure and layout at 1000×2000 px
        // so the RecyclerView creates its row views; before that, getChildAt(0) may be null.
        until { powers.adapter?.itemCount == 5 }
        powers.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        powers.layout(0, 0, 1000, 2000)
        powers.getChildAt(0).performClick()
        // The first row is the "explore" power. It reaches the started screen as extra_sage_key,
        // and started() takes that intent off Robolectric's record, so the next call sees the next
        // screen.
        assertEquals("explore", started(profile).intent.getStringExtra("extra_sage_key"))

        // Fires the toolbar's settings item through performIdentifierAction, with no flags.
        profile.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.settings, 0)
        assertEquals(SettingsActivity::class.java.name, started(profile).intent.component!!.className)
        profile.findViewById<View>(R.id.reflections_action).performClick()
        assertEquals(AllReflectionsActivity::class.java.name, started(profile).intent.component!!.className)
    }

    @Test
    fun assessmentFoundByEmailLeadsThroughItsThreePagesToTheChosenTopSaboteursThatTheTabShowsAndRefreshSends() {
        offMain { provider.refreshFeed(true) } // the saboteurs' texts, as the startup work stores them
        // Opens the profile straight on the saboteurs tab through the tab_saboteurs extra.
        val profile = profile("tab_saboteurs")
        profile.fragment("saboteurs").findViewById<View>(R.id.select_top_saboteurs).performClick()
        // The finder must be started for a result with request code 7.
        val find = opened(profile, FindMyAssessmentActivity::class.java, 7)
        find.findViewById<EditText>(R.id.email_input).setText("assessment@example.com")
        find.findViewById<View>(R.id.find_assessment).performClick()
        // The lookup by e-mail is asynchronous; the finder starting its next screen is the sign
        // that the assessment was found.
        until { shadowOf(find).peekNextStartedActivity() != null }

        // The results wizard is started for a result with request code 10.
        val wizard = opened(find, SaboteursAssessmentResultActivity::class.java, 10)
        fun page(n: Int): View {
            // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
            // page n is found by that tag once its view exists.
            until { wizard.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$n")?.view != null }
            return wizard.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$n")!!.view!!
        }
        page(0).findViewById<View>(R.id.next).performClick()
        page(1).findViewById<View>(R.id.next).performClick()
        val choose = page(2)
        // On the third page hyper_achiever is picked first and controller second; the preferences
        // checked below must hold them in that order.
        choose.findViewById<View>(R.id.hyper_achiever).findViewById<View>(R.id.first_choice).performClick()
        choose.findViewById<View>(R.id.controller).findViewById<View>(R.id.second_choice).performClick()
        choose.findViewById<View>(R.id.next).performClick()
        // Finishing the last page must leave the wizard with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)

        // Robolectric does not pass results between screens, so the wizard's RESULT_OK is handed
        // to the finder by hand. The finder must then finish with RESULT_OK as well, which the
        // until below waits for.
        shadowOf(find).receiveResult(Intent(find, SaboteursAssessmentResultActivity::class.java), Activity.RESULT_OK, null)
        until { find.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(find).resultCode)
        val user = UserPreferences(app)
        // The picks are stored as the first and second top saboteur, in that order.
        assertEquals("hyper_achiever" to "controller", user.firstTopSaboteur to user.secondTopSaboteur)

        // the tab shows the chosen saboteurs and their results; "Refresh results" sends the choice, which unlocks the tab
        shadowOf(profile).receiveResult(Intent(profile, FindMyAssessmentActivity::class.java), Activity.RESULT_OK, null)
        val tab = profile.fragment("saboteurs")
        fun description(id: Int) = tab.findViewById<View>(id).findViewById<TextView>(R.id.description).text.toString()
        // The texts load asynchronously, so the test waits until both chosen saboteurs' cards show
        // their descriptions from the feed.
        until { description(R.id.first_saboteur) == "Self-worth rests on results." && description(R.id.second_saboteur) == "Needs to be in charge." }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE),
            listOf(R.id.first_saboteur, R.id.show_assessment_result, R.id.refresh_result_layout, R.id.select_saboteurs_layout).map { tab.findViewById<View>(it).visibility })
        // the Judge's card first, each card with its saboteur's icon
        assertEquals("Finds fault with you, others and what happens.", description(R.id.judge_saboteur))
        // createdFromResId gives the drawable resource each icon came from, so the order judge,
        // hyper_achiever, controller is checked card by card.
        assertEquals(listOf(R.drawable.ic_saboteur_judge, R.drawable.ic_saboteur_hyper_achiever, R.drawable.ic_saboteur_controller),
            listOf(R.id.judge_saboteur, R.id.first_saboteur, R.id.second_saboteur).map {
                shadowOf(tab.findViewById<View>(it).findViewById<ImageView>(R.id.icon).drawable).createdFromResId })
        // The refresh sends the choice to the server; the saboteurs tab turning enabled is the
        // sign that it was taken.
        tab.findViewById<View>(R.id.refresh_result).performClick()
        until { profile.findViewById<View>(R.id.saboteurs_tab).isEnabled }

        // the buster opened straight after lists the tools of both chosen saboteurs
        tab.findViewById<View>(R.id.saboteur_buster).performClick()
        val buster = opened(profile, SaboteurBusterActivity::class.java)
        fun tools(id: Int) = buster.findViewById<View>(id).findViewById<ViewGroup>(R.id.tools)
        // Each chosen saboteur's section must list two tools once loaded; then the first tool of
        // the second one (controller) is checked by its title.
        until { tools(R.id.first_top_saboteur).childCount == 2 && tools(R.id.second_top_saboteur).childCount == 2 }
        assertEquals("Name it when you notice it", (tools(R.id.second_top_saboteur).getChildAt(0) as AudioToolCard).title)
    }

    @Test
    fun sagePowersToolPlayedToItsEndCreditsThePowerWhoseLevelUpOpensAndItsGiftLeadsBackToIt() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // SagePowerActivity is reached from a bare host through getShowSagePowerIntent with the
        // "explore" key.
        host.startActivity(host.getShowSagePowerIntent("explore"))
        val sage = opened(host, SagePowerActivity::class.java)
        // The toolbar title comes from that key.
        assertEquals("Explore power", sage.findViewById<Toolbar>(R.id.toolbar).title)

        val tools = sage.findViewById<ViewGroup>(R.id.audio_tool_container)
        // The power's two audio tools are added asynchronously.
        until { tools.childCount == 2 }
        assertEquals("Be curious", (tools.getChildAt(0) as AudioToolCard).title)
        tools.getChildAt(0).findViewById<View>(R.id.card_view).performClick() // the card's play
        playTool(sage)
        // After playback the screen starts its next screen by itself; the server is asked for
        // points only once that has happened.
        until { shadowOf(sage).peekNextStartedActivity() != null }
        assertEquals(20, serverPoints("explore")) // the tool's power points
        // The level-up must be started for a result with request code 90.
        val levelUp = opened(sage, LevelUpActivity::class.java, 90)
        assertEquals("You reached Practitioner in Explore power!", levelUp.findViewById<TextView>(R.id.title).text.toString())
        // The action label changes to its gift text only later, so it is polled.
        until { levelUp.findViewById<TextView>(R.id.action_label).text.toString() == "View your gift" }

        levelUp.findViewById<View>(R.id.action).performClick()
        // The gift action must open SagePowerActivity on the tab_sage extra and finish the
        // level-up screen.
        assertEquals(SagePowerActivity::class.java.name, started(levelUp).intent.component!!.className)
        assertEquals("tab_sage", started(levelUp).intent.getStringExtra("extra_tab"))
        assertTrue(levelUp.isFinishing)
    }

    @Test
    fun saboteurBustersToolPlayedToItsEndRaisesItsLevelOnTheServerAndOpensTheLevelUp() {
        // Opens the profile on its saboteurs tab, whose buster entry starts
        // SaboteurBusterActivity.
        val profile = profile("tab_saboteurs")
        profile.fragment("saboteurs").findViewById<View>(R.id.saboteur_buster).performClick()
        val buster = opened(profile, SaboteurBusterActivity::class.java)

        val judge = buster.findViewById<View>(R.id.judge_saboteur).findViewById<ViewGroup>(R.id.tools)
        // The Judge's section lists its two tools once loaded.
        until { judge.childCount == 2 }
        assertEquals("Spot the Judge", (judge.getChildAt(0) as AudioToolCard).title)
        judge.getChildAt(0).findViewById<View>(R.id.card_view).performClick() // the card's play
        playTool(buster)
        // no full sync: the log's upload brings the stored powers up to date
        until { shadowOf(buster).peekNextStartedActivity() != null }
        // The buster's points are read at the top level of the server's powers.
        assertEquals(20, serverPoints("saboteur_buster"))
        assertEquals(0, offMain { LocalStore.obtain(app).allSaboteurLogs.size() }) // the row was sent
        val levelUp = started(buster)
        // The level-up is only recorded as started, not built. It must carry request code 32, the
        // target saboteur_buster and level 1; the default of 0 in getIntExtra makes a missing
        // level fail.
        assertEquals(32, levelUp.requestCode)
        assertEquals("saboteur_buster", levelUp.intent.getStringExtra("extra_target"))
        assertEquals(1, levelUp.intent.getIntExtra("extra_level", 0))
    }

    @Test
    fun goalWorksheetShowsTheGoalThatItsTitleEdits() {
        // The goal is stored before the profile opens, so the worksheet can show it when it is
        // created.
        UserPreferences(app).goal = "Sleep more"
        val profile = profile()
        profile.findViewById<View>(R.id.goal_worksheet_action).performClick()
        val sheet = opened(profile, GoalWorksheetActivity::class.java)
        assertEquals("Sleep more", sheet.findViewById<TextView>(R.id.goal).text.toString())

        sheet.findViewById<View>(R.id.your_goal_title).performClick()
        // The title starts EditGoalActivity for a result with request code 11.
        val edit = opened(sheet, EditGoalActivity::class.java, 11)
        edit.findViewById<EditText>(R.id.goal_text).setText("Stay calm at work")
        edit.findViewById<View>(R.id.save).performClick()
        // The worksheet gets RESULT_CANCELED yet must still show the new goal, so it has to reread
        // the goal whatever the result code is.
        shadowOf(sheet).receiveResult(Intent(sheet, EditGoalActivity::class.java), Activity.RESULT_CANCELED, null)
        assertEquals("Stay calm at work", sheet.findViewById<TextView>(R.id.goal).text.toString())
    }

    @Test
    fun editedGoalIsKeptAndReachesTheServerOnTheSyncItsResultAsksFor() {
        val screen = Robolectric.buildActivity(EditGoalActivity::class.java).setup().get()
        // Back pressed before anything is typed must leave the editor open.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)

        screen.findViewById<EditText>(R.id.goal_text).setText("Stay calm at work")
        screen.findViewById<View>(R.id.save).performClick()
        val user = UserPreferences(app)
        // Save must both finish the editor and store the text in the preferences.
        assertTrue(screen.isFinishing)
        assertEquals("Stay calm at work", user.goal)

        // buildDirtyProfile holds the fields not yet sent; the saved goal must be among them.
        assertTrue(user.buildDirtyProfile().toString().contains("goal"))
        // MainActivity hands the result of its request 34 to its view model
        DashboardViewModel2().apply { initialize(app) }.onActivityResult(34, Activity.RESULT_CANCELED, null)
        // The goal must leave the dirty profile once the sync started from request 34's result has
        // sent it.
        until { !user.buildDirtyProfile().toString().contains("goal") }
    }

    @Test
    fun saboteurCardShowsTheServersDetailsBehindShowMore() {
        // Fetches the feed that holds the saboteurs' texts.
        provider.refreshFeed(true)
        val saboteurs = AssessmentPreviewViewModel().apply { initialize(app) }.getTracker()
        // Each poll calls observeProvider and pauses 50 ms, until the tracker holds at least one
        // saboteur; `?: 0` counts a null value as empty.
        until { saboteurs.observeProvider(); Thread.sleep(50); saboteurs.value?.size() ?: 0 > 0 }
        val saboteur = saboteurs.value!!.first().asJsonObject

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The view is built directly on a bare activity with the first saboteur from the tracker.
        val card = SaboteurProfileView(activity, null).apply { setSaboteur(saboteur) }
        val details = card.findViewById<View>(R.id.details)
        val more = card.findViewById<TextView>(R.id.show_more_less)

        assertEquals("When you are tired.", details.findViewById<TextView>(R.id.text).text.toString())
        // The details start hidden. Show more reveals them and switches its label to the show_less
        // string.
        assertEquals(View.GONE, details.visibility)
        more.performClick()
        assertEquals(View.VISIBLE, details.visibility)
        assertEquals(activity.getString(R.string.show_less), more.text.toString())
    }
}
