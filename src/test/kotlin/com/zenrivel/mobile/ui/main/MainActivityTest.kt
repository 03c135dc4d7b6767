/*
 * Starts MainActivity the way WelcomeActivity does after its sync, then checks the tabs, the day
 * screen chosen for each server answer, the calendar, the day's cards and their results, and the
 * focus and challenge uploads. setUp resets StandIn and the local store, signs up a user, goes
 * online and registers the chat service's binder for any bind to PICommunityService. start() must
 * run before push, open and dayScreen, because push uses the controller that start() stores. Days
 * are named by their offset from today through day, and server checks read the server back through
 * ApiClient off the main thread.
 */
package com.zenrivel.mobile.ui.main

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import com.zenrivel.mobile.community.PICommunityService
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import androidx.work.WorkManager
import com.zenrivel.mobile.ui.challenges.ChallengesFragment
import com.zenrivel.mobile.ui.catchup.RequiredCatchupFragment
import com.zenrivel.mobile.ui.profile.ProfileActivity
import com.zenrivel.mobile.ui.widget.FavoriteGymSetView
import com.zenrivel.mobile.workers.PQLogWorker
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
import com.zenrivel.mobile.ui.viewmodel.DayViewModel
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.data.local.DataRepository as LocalStore
import com.zenrivel.mobile.api.ApiClient
import com.zenrivel.mobile.goOnline
import com.zenrivel.mobile.media.MediaFixture
import com.zenrivel.mobile.media.handMediaService
import com.zenrivel.mobile.offMain
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.catchup.CatchUpDayFragment
import com.zenrivel.mobile.ui.community.chat.ChatActivity
import com.zenrivel.mobile.ui.dailyfocus.DailyFocusFragment
import com.zenrivel.mobile.ui.day.DayErrorFragment
import com.zenrivel.mobile.ui.day.KeepGrowingFragment
import com.zenrivel.mobile.ui.day.LockedDayFragment
import com.zenrivel.mobile.ui.day.ProgramNotStartedFragment
import com.zenrivel.mobile.ui.day.SaboteursLockedFragment
import com.zenrivel.mobile.ui.mediacard.MediaCardFragment
import com.zenrivel.mobile.until
import com.zenrivel.mobile.ui.welcome.WelcomeActivity
import com.zenrivel.mobile.util.formatDay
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The main screen as the welcome screen starts it after the startup sync, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Formats the time n whole days from now, so day(0) is today, day(-2) two days ago and day(4)
     * four days ahead.
     */
    private val day = { n: Int -> (System.currentTimeMillis() + n * 24 * 60 * 60 * 1000L).formatDay() }

    @Before
    fun setUp() {
        StandIn.fresh()
        offMain { LocalStore.obtain(app).clearAll() }
        StandIn.signUp("meg@example.com")
        goOnline()
        // the chat service that the main screen binds, as Android would hand it, and the media service of the day's focus card
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PICommunityService::class.java),
            Robolectric.buildService(PICommunityService::class.java).create().get().onBind(null))
        handMediaService()
    }

    private fun next(activity: Activity): Intent {
        var next: Intent? = null
        // The first non-null intent is kept in next and returned, so polling never consumes a
        // second started activity; while none has started, until keeps retrying.
        until { (next ?: shadowOf(activity).nextStartedActivity.also { next = it }) != null }
        return next!!
    }

    /** The welcome screen's startup sync, then the main screen that it starts. */
    private fun start(): ActivityController<MainActivity> {
        // The welcome screen's first start must be MainActivity, and that intent is then used to
        // build it.
        val next = next(Robolectric.buildActivity(WelcomeActivity::class.java).setup().get())
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The controller is stored in the field so push can deliver later intents to this same
        // activity.
        controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        ShadowLooper.idleMainLooper()
        return controller
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The day tab's screen, once it is not loading. */
    private fun MainActivity.dayScreen(): Fragment {
        // Waits past the loading fragment, then expects exactly one resumed child; single fails if
        // two screens are resumed at once.
        val day = supportFragmentManager.findFragmentByTag("daily_focus")!!.childFragmentManager
        until { day.fragments.any { it.isResumed && it.tag != "loading_tag" } }
        return day.fragments.single { it.isResumed }
    }

    /**
     * Set only by start(), so calling push before start() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun push(intent: Intent) {
        // newIntent delivers the intent to the running activity's onNewIntent, and idling lets the
        // screen that the intent selects be shown.
        controller.newIntent(intent)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Builds the action com.zenrivel.mobile.<action> with the day in extra_day, e.g.
     * open("OPEN_DAILY_FOCUS", day(4)), and returns the activity so dayScreen can be chained.
     */
    private fun MainActivity.open(action: String, date: String) = apply { push(Intent("com.zenrivel.mobile.$action").putExtra("extra_day", date)) }

    @Test
    fun theMainScreenShowsOneTabAtATimeAndOpensWhatAPushNames() {
        val main = start().get()
        assertTrue(main.shown(R.id.daily_focus_container))
        main.findViewById<View>(R.id.modules).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(main.shown(R.id.modules_container))
        assertFalse(main.shown(R.id.daily_focus_container))
        // show_gym is sent without the package prefix that the other actions carry.
        push(Intent("show_gym"))
        assertTrue(main.shown(R.id.gym_container))

        // A chat push switches to the community tab and starts ChatActivity for the payload's
        // channel.
        push(Intent("com.zenrivel.mobile.OPEN_CHAT").putExtra("pi_payload", "{\"chat_channel_id\":\"u7\"}"))
        assertTrue(main.shown(R.id.community_container))
        assertEquals(ChatActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        push(Intent("com.zenrivel.mobile.OPEN_COACH_CHALLENGE").putExtra("pi_payload", "{\"day_id\":\"${day(-2)}\",\"day_index\":1}"))
        assertTrue(main.shown(R.id.daily_focus_container))
        // the program's first day has two coach challenges: the second one shows
        val challenges = main.dayScreen().childFragmentManager.fragments.single { it is ChallengesFragment }
        val pager = challenges.requireView().findViewById<ViewPager>(R.id.pager)
        // The pager's current item is polled because it only moves once the day has loaded.
        until { pager.currentItem == 1 }
    }

    @Test
    fun theDayTabShowsTheScreenOfTheServersAnswer() {
        val main = start().get()
        // Each offset gets its own screen from StandIn's answer: today the focus, yesterday a
        // catch-up, three days ago not started, 4 and 5 days ahead locked and saboteurs-locked, 12
        // days ahead keep-growing.
        assertTrue(main.dayScreen() is DailyFocusFragment)
        assertTrue(main.open("OPEN_DAILY_FOCUS", day(-1)).dayScreen() is CatchUpDayFragment)
        assertTrue(main.open("OPEN_DAILY_FOCUS", day(-3)).dayScreen() is ProgramNotStartedFragment)
        assertTrue(main.open("OPEN_DAILY_FOCUS", day(4)).dayScreen() is LockedDayFragment)
        assertTrue(main.open("OPEN_DAILY_FOCUS", day(5)).dayScreen() is SaboteursLockedFragment)
        assertTrue(main.open("OPEN_DAILY_FOCUS", day(12)).dayScreen() is KeepGrowingFragment)
        // A day that is no date gets an error answer, and its code BAD_REQUEST is shown as the
        // description.
        val error = main.open("OPEN_DAILY_FOCUS", "someday").dayScreen()
        assertTrue(error is DayErrorFragment)
        assertEquals("BAD_REQUEST", error.requireView().findViewById<TextView>(R.id.description).text)
    }

    /**
     * Lists v and all its descendants depth-first, each parent before its children; a plain View
     * gives only itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun theCalendarEnablesProgramDaysAndShowsThePickedOne() {
        val main = start().get()
        // Tapping the date on today's screen opens the calendar dialog as a child of the day
        // screen.
        main.open("OPEN_DAILY_FOCUS", day(0)).dayScreen().requireView().findViewById<View>(R.id.date).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = (main.dayScreen().childFragmentManager.findFragmentByTag("calendar_fragment_tag") as DialogFragment).dialog!!
        // The calendar is searched for anywhere under the dialog's decor view, and single requires
        // exactly one.
        val calendar = views(dialog.window!!.decorView).filterIsInstance<MaterialCalendarView>().single()
        // the stand-in's program started two days ago: the day before is no program day
        val cell = { n: Int -> day(n).substring(8).toInt().toString().let { d -> views(calendar).filterIsInstance<TextView>().first { it.text.toString() == d } } }
        // Day -3 is only checked when its first seven characters match today's, that is, when it
        // is in the shown month, because otherwise there is no cell for it.
        if (day(-3).substring(0, 7) == day(0).substring(0, 7)) assertFalse(cell(-3).isEnabled)
        // If two days ago falls in an earlier month, the first Button in the calendar is tapped to
        // move to that month before its cell is looked up.
        if (day(-2).substring(0, 7) != day(0).substring(0, 7)) views(calendar).filterIsInstance<android.widget.Button>().first().performClick()
        assertTrue(cell(-2).isEnabled)
        cell(-2).performClick()
        ShadowLooper.idleMainLooper()
        // Picking an enabled day closes the dialog and loads that day, which is then read back
        // from the DayViewModel.
        assertFalse(dialog.isShowing)
        assertTrue(main.dayScreen() is DailyFocusFragment)
        assertEquals(day(-2), days(main).getLiveDay().value!!.date)
    }

    /**
     * Taps, then idles so that the transaction or start the tap causes is done before the next
     * check.
     */
    private fun Fragment.tap(id: Int) {
        requireView().findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The next screen started for [code]'s result (others started before it are passed over). */
    private fun MainActivity.startedForResult(code: Int) =
        generateSequence { shadowOf(this).nextStartedActivityForResult }.first { it.requestCode == code || println("passed over: ${it.intent}") != Unit }

    @Test
    fun theDaysCardsOpenWhatTheyNameAndTheirResultsCount() {
        val main = start().get()
        main.startedForResult(34) // no goal yet: the goal editor
        val dayTab = main.supportFragmentManager.findFragmentByTag("daily_focus")!!
        // The avatar item on the day tab's toolbar starts ProfileActivity directly, not for a
        // result.
        dayTab.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.profile, 0)
        assertEquals(ProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // the catch-up day's required card: the undone day before it
        val required = main.open("OPEN_DAILY_FOCUS", day(-1)).dayScreen().childFragmentManager.fragments.single { it is RequiredCatchupFragment }
        // Tapping the undone day loads day(-2) into the focus screen.
        required.tap(R.id.uncompleted_day)
        assertTrue(main.dayScreen() is DailyFocusFragment)
        assertEquals(day(-2), days(main).getLiveDay().value!!.date)

        // Get started on day 5 and on day 4 start screens for request codes 4 and 5; cancelling
        // the second leaves day 4 on its locked screen.
        main.open("OPEN_DAILY_FOCUS", day(5)).dayScreen().tap(R.id.get_started)
        main.startedForResult(4)
        main.open("OPEN_DAILY_FOCUS", day(4)).dayScreen().tap(R.id.get_started)
        val reflection = main.startedForResult(5)
        shadowOf(main).receiveResult(reflection.intent, Activity.RESULT_CANCELED, null)
        assertTrue(main.dayScreen() is LockedDayFragment)

        // manual reps from the favourites' first button are logged
        main.findViewById<FavoriteGymSetView>(R.id.favorite_gym_items).findViewById<View>(R.id.first).performClick()
        // Request 33 is the manual reps screen. Its OK result with 4 reps enqueues exactly one
        // PQLogWorker job, counted by the tag holding that class's name.
        val manual = main.startedForResult(33)
        shadowOf(main).receiveResult(manual.intent, Activity.RESULT_OK, Intent().putExtra("extra_pq_reps", 4))
        assertEquals(1, WorkManager.getInstance().getWorkInfosByTag(PQLogWorker::class.java.name).get().size)
    }

    /** The day [date] as the server holds it. */
    private fun served(date: String) = offMain { ApiClient(UserPreferences(app)).getDailyLog(date)!! }

    @Test
    fun theDaysFocusPlaysToItsEndIsCompletedOnTheServerAndThenTheDayShowsItsChallenges() {
        val main = start().get()
        // The focus card's fragment is tagged with its day, so today's tag is
        // daily_focus_fragment_tag followed by day(0).
        val focus = main.dayScreen().childFragmentManager.findFragmentByTag("daily_focus_fragment_tag${day(0)}")!!.requireView()
        assertEquals("Sounds around you", focus.findViewById<TextView>(R.id.title).text.toString())
        val media = MediaFixture(seconds = 2, step = 100) // the clocks that playback runs on; the stand-in serves the focus's media
        assertEquals("03:00", focus.findViewById<TextView>(R.id.remained_time_view).text.toString())
        // Playback runs on the fixture's clocks; runUntil advances them until the card's status
        // reads completed.
        focus.findViewById<View>(R.id.play_view).performClick()
        media.runUntil { focus.findViewById<TextView>(R.id.card_status).text.toString() == app.getString(R.string.status_completed) }
        assertEquals("03:00", focus.findViewById<TextView>(R.id.remained_time_view).text.toString()) // as long as its media
        media.close()
        // Completion is polled on the server because the upload follows the status change.
        until { PostUtils.isCompleted(PostUtils.getDayFocus(served(day(0)))) }
        // Reopening today loads the day again, and its challenges section then becomes visible.
        val challenges = main.open("OPEN_DAILY_FOCUS", day(0)).dayScreen().requireView().findViewById<View>(R.id.challenges_container)
        until { challenges.visibility == View.VISIBLE }
    }

    @Test
    fun aChallengesSubmitCompletesThatChallengeAloneOnTheServer() {
        val main = start().get()
        push(Intent("com.zenrivel.mobile.OPEN_COACH_CHALLENGE").putExtra("pi_payload", "{\"day_id\":\"${day(-2)}\",\"day_index\":0}"))
        // the program's first day has two coach challenges: the first one's card is submitted
        val challenges = main.dayScreen().childFragmentManager.fragments.single { it is ChallengesFragment }
        var first: View? = null
        // The card list fills as the challenges load, so the search is redone on each poll until
        // the card with this title appears.
        until {
            first = challenges.childFragmentManager.fragments.filterIsInstance<MediaCardFragment>().mapNotNull { it.view }
                .firstOrNull { it.findViewById<TextView>(R.id.title).text.toString() == "Feel your feet on the floor for ten seconds." }
            first != null
        }
        first!!.findViewById<View>(R.id.submit).performClick()
        // the day is shown again once the submit is uploaded
        until { days(main).getLiveDay().value!!.data!!.let { PostUtils.isCompleted(PostUtils.getChallenges(it)!![0].asJsonObject) } }
        // On the server only the first challenge is completed; the second stays open.
        assertEquals(listOf(true, false), PostUtils.getChallenges(served(day(-2)))!!.map { PostUtils.isCompleted(it.asJsonObject) })
    }

    /**
     * DashboardViewModel2 is passed as the factory of an activity-scoped provider, so get returns
     * the DayViewModel already in the activity's store if there is one, rather than a new one.
     */
    private fun days(main: MainActivity) =
        ViewModelProviders.of(main, ViewModelProviders.of(main).get(DashboardViewModel2::class.java)).get(DayViewModel::class.java)
}
