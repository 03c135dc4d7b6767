/*
 * Exercises the reflection cards of MainActivity's Daily Focus tab under Robolectric, with the
 * single- and multi-step wizards they open, the answer editor, the goal worksheet and the
 * all-reflections list. Each flow builds the next screen from the intent its parent started and
 * copies results back with receiveResult. It then polls the server through ApiClient.getDailyLog,
 * flattening the day's reflection and survey parts into a map from question id to answer to
 * confirm that each answer arrived. setUp calls StandIn.fresh, empties the local store and signs
 * up. Days are chosen through DayViewModel.selectDay and named by formatDay strings.
 */
package com.zenrivel.mobile.ui.reflection

import com.zenrivel.mobile.restored
import com.zenrivel.mobile.until
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.api.ApiClient
import com.zenrivel.mobile.media.PIMediaService
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.await
import com.zenrivel.mobile.community.PICommunityService
import com.zenrivel.mobile.data.local.DataRepository as LocalStore
import com.zenrivel.mobile.offMain
import com.zenrivel.mobile.repository.DataRepository
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getChildren
import com.zenrivel.mobile.ui.goal.GoalWorksheetActivity
import com.zenrivel.mobile.ui.main.MainActivity
import com.zenrivel.mobile.ui.profile.ProfileActivity
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
import com.zenrivel.mobile.ui.viewmodel.DayViewModel
import com.zenrivel.mobile.ui.widget.QuestionView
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
import org.robolectric.shadows.ShadowLooper
import stub.backend.BackendServer
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReflectionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Formatted once per test instance; the card fragments' tags and the server's daily log are
     * both keyed by this string.
     */
    private val today = System.currentTimeMillis().formatDay()

    @Before
    fun setUp() {
        StandIn.fresh()
        offMain { LocalStore.obtain(app).clearAll() }
        StandIn.signUp("rae@example.com")
    }

    /** MainActivity, with the chat and media services it binds. */
    private fun main(): MainActivity {
        // Both services are registered for intents with the action "start", so a bindService with
        // that action and component is answered with the freshly created binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, PICommunityService::class.java).setAction("start"),
            ComponentName(app, PICommunityService::class.java), Robolectric.buildService(PICommunityService::class.java).create().get().onBind(null))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, PIMediaService::class.java).setAction("start"),
            ComponentName(app, PIMediaService::class.java), Robolectric.buildService(PIMediaService::class.java).create().get().onBind(null))
        // the gym stored first, as the gym tab stores it: the favourites panel takes no null list (the gym area's)
        offMain { DataRepository(app).fetchItems(true) {} }
        // Built only after the gym items are stored, as the comment above requires.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * DayViewModel is taken from MainActivity's own store, with DashboardViewModel2 passed as the
     * factory, so selectDay reaches the instance held there.
     */
    private fun dayModel(main: MainActivity) =
        ViewModelProviders.of(main, ViewModelProviders.of(main).get(DashboardViewModel2::class.java)).get(DayViewModel::class.java)

    /**
     * Searches the fragment tree depth first: the manager's own tag first, then each fragment's
     * child manager in turn; it returns null when no fragment has the tag.
     */
    private fun tagged(fm: FragmentManager, tag: String): Fragment? =
        fm.findFragmentByTag(tag) ?: fm.fragments.firstNotNullOfOrNull { tagged(it.childFragmentManager, tag) }

    /** The reflection card that the Daily Focus tab shows for [date]. */
    private fun card(main: MainActivity, date: String = today): View? = tagged(main.supportFragmentManager, "reflection_fragment_tag$date")?.view

    /** The daily card of MainActivity's Daily Focus tab, once it lists its questions. */
    private fun dailyCard(): Pair<MainActivity, View> {
        val main = main()
        // Waits until the card exists and lists at least one question; `?: 0` counts a missing
        // card as none.
        until { questions(card(main))?.childCount ?: 0 > 0 }
        return main to card(main)!!
    }

    private fun questions(card: View?) = card?.findViewById<LinearLayout>(R.id.question_container)

    private fun page(activity: FragmentActivity): View =
        activity.supportFragmentManager.fragments.first { it.isMenuVisible }.requireView()

    private fun pager(activity: Activity) = activity.findViewById<ViewPager>(R.id.pager)

    private fun next(activity: FragmentActivity) {
        page(activity).findViewById<View>(R.id.next).performClick()
        // Idles the main looper so the pager has moved before the next page lookup.
        ShadowLooper.idleMainLooper()
    }

    private fun serverAnswers(date: String = today): Map<String, String?> {
        // Fetches the day's log off the main thread and takes its day content as the reflection.
        val day = offMain { ApiClient(UserPreferences(app)).getDailyLog(date)!! }
        val reflection = PostUtils.getDayContent(day)
        // Joins the reflection's children with its survey part's children, with an empty array
        // when the survey has none, and maps each element's id to its answer. A null answer stays
        // null in the map.
        return (reflection.getChildren()!! + (PostUtils.getSurveyPart(reflection).getChildren() ?: JsonArray()))
            .flatMap { PostUtils.getElements(it.asJsonObject)!! }
            .associate { PostUtils.getId(it.asJsonObject)!! to PostUtils.getAnswer(it.asJsonObject) }
    }

    @Test
    fun dailyCardOpensTheWizardWhoseAnswersReachTheServer() {
        val (main, card) = dailyCard()
        assertEquals(2, questions(card)!!.childCount)
        card.findViewById<View>(R.id.submit).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // The card starts the wizard for a result with request code 2.
        assertEquals(2, started.requestCode)
        assertEquals(SingleStepReflectionActivity::class.java.name, started.intent.component!!.className)

        val wizard = Robolectric.buildActivity(SingleStepReflectionActivity::class.java, started.intent).setup().get()
        // Idles so the wizard's first page exists before it is read.
        ShadowLooper.idleMainLooper()
        // The first two pages take free text; the server must later hold them as q_3 and q_3b.
        for (answer in listOf("On the stairs", "Calm")) {
            page(wizard).findViewById<EditText>(R.id.answer).setText(answer)
            next(wizard)
        }
        // the survey's question opens a wizard of its own, whose answer is that question's
        val survey = { page(wizard).findViewById<LinearLayout>(R.id.questions_layout).getChildAt(0) }
        // The survey question starts a second SingleStepReflectionActivity. Its result intent is
        // handed back to the outer wizard, whose survey row must then show "Listen first", stored
        // on the server as q_3t.
        survey().findViewById<View>(R.id.answer_layout).performClick()
        val note = shadowOf(wizard).nextStartedActivityForResult
        val noteWizard = Robolectric.buildActivity(SingleStepReflectionActivity::class.java, note.intent).setup().get()
        ShadowLooper.idleMainLooper()
        page(noteWizard).findViewById<EditText>(R.id.answer).setText("Listen first")
        next(noteWizard)
        shadowOf(wizard).receiveResult(note.intent, Activity.RESULT_OK, shadowOf(noteWizard).resultIntent)
        ShadowLooper.idleMainLooper()
        assertEquals("Listen first", survey().findViewById<TextView>(R.id.answer).text.toString())
        next(wizard)
        // Picks one item on each of the next two pages; the server must later hold "restless"
        // under q_3s and ["work"] under q_3m.
        page(wizard).findViewById<LinearLayout>(R.id.items_layout).getChildAt(1).performClick()
        next(wizard)
        page(wizard).findViewById<LinearLayout>(R.id.items_layout).getChildAt(0).performClick()
        next(wizard)
        // The last next must finish the wizard with RESULT_OK and today's date under extra_day.
        assertTrue(wizard.isFinishing)
        val result = shadowOf(wizard).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        assertEquals(today, result.getStringExtra("extra_day"))

        // Handing the result to MainActivity must at once hide the card's submit, show the
        // completed status and show the first answer on the card, before any server check.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, card.findViewById<View>(R.id.submit).visibility)
        assertEquals(app.getString(R.string.status_completed), card.findViewById<TextView>(R.id.card_status).text.toString())
        assertEquals("On the stairs", questions(card)!!.getChildAt(0).findViewById<TextView>(R.id.answer).text.toString())
        // q_3m is awaited as the sign that the upload arrived; all five answers are then read from
        // one fetch.
        until { serverAnswers()["q_3m"] != null }
        val answers = serverAnswers()
        assertEquals("On the stairs", answers["q_3"])
        assertEquals("Calm", answers["q_3b"])
        assertEquals("Listen first", answers["q_3t"])
        assertEquals("restless", answers["q_3s"])
        assertEquals("[\"work\"]", answers["q_3m"])
    }

    @Test
    fun anAnswerEditedFromTheCardReachesTheServer() {
        val (main, card) = dailyCard()
        card.findViewById<View>(R.id.submit).performClick()
        val wizard = shadowOf(main).nextStartedActivityForResult
        // The wizard itself is skipped: a hand-made result carrying only extra_day and q_3 =
        // "First" goes straight to MainActivity.
        shadowOf(main).receiveResult(wizard.intent, Activity.RESULT_OK, Intent().putExtra("extra_day", today).putExtra("q_3", "First"))
        ShadowLooper.idleMainLooper()

        (questions(card)!!.getChildAt(0) as QuestionView).findViewById<View>(R.id.answer_layout).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // Tapping an answer on the card must start EditTextAnswerActivity with request code 3,
        // filled with the stored "First".
        assertEquals(3, started.requestCode)
        val editor = Robolectric.buildActivity(EditTextAnswerActivity::class.java, started.intent).setup().get()
        ShadowLooper.idleMainLooper()
        val answer = editor.findViewById<EditText>(R.id.answer)
        assertEquals("First", answer.text.toString())
        answer.setText("Second")
        editor.findViewById<View>(R.id.next).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)

        // The editor's result is handed back to MainActivity, which must send "Second" on to the
        // server.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        until { serverAnswers()["q_3"] == "Second" }
    }

    @Test
    fun cardCountsDownFromTheReflectionTimeAndShowsAnEndedDayExpired() {
        // With the reflection time at midnight, the card's status must read as an HH:MM:SS
        // countdown followed by "left"; one second of looper time runs first so that a tick has
        // passed.
        UserPreferences(app).reflectionTime = "00:00"
        val (main, card) = dailyCard()
        val status = card.findViewById<TextView>(R.id.card_status)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(status.text.toString(), status.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d left")))

        // Two days back in ms: 2 × 24 × 60 × 60 × 1000 = 172,800,000. That day has ended, so its
        // card must settle on the expired status.
        val started = (System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).formatDay()
        dayModel(main).selectDay(started)
        until {
            // Each poll moves the main looper on by a second so the card's timers fire.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            card(main, started)?.findViewById<TextView>(R.id.card_status)?.text.toString() == app.getString(R.string.status_expired)
        }
    }

    private fun wizard(): org.robolectric.android.controller.ActivityController<SingleStepReflectionActivity> {
        // Gets today's day from DataRepository.deleteWithDefaults through await, and uses its day
        // content as the wizard's reflection with the survey enabled.
        val day = await<JsonObject> { ok, err -> DataRepository(app).deleteWithDefaults(today, ok, err) }
        val intent = Intent(app, SingleStepReflectionActivity::class.java).putExtra("extra_day", today)
            .putExtra("reflection", PostUtils.getDayContent(day).toString()).putExtra("enable_survey", true)
        // Returns the controller after idling once, so the first page exists.
        return Robolectric.buildActivity(SingleStepReflectionActivity::class.java, intent).setup().also { ShadowLooper.idleMainLooper() }
    }

    @Test
    fun surveyPagesShowTheSurveyAndTheirEditsReachTheResult() {
        val wizard = wizard().get()
        // Jumps straight to page index 2, the survey, without answering the pages before it.
        pager(wizard).currentItem = 2
        ShadowLooper.idleMainLooper()
        val survey = page(wizard).findViewById<LinearLayout>(R.id.questions_layout)
        assertEquals("What would you tell a friend about today?",
            survey.getChildAt(0).findViewById<TextView>(R.id.question_title).text.toString())
        // next stays disabled while the survey question has no answer.
        assertFalse(page(wizard).findViewById<View>(R.id.next).isEnabled)

        survey.getChildAt(0).findViewById<View>(R.id.answer_layout).performClick()
        val started = shadowOf(wizard).nextStartedActivityForResult
        assertEquals(2, started.requestCode)
        // The answer comes back under q_3t. Back then ends the wizard, and its result must still
        // carry that answer.
        shadowOf(wizard).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("q_3t", "Slow down"))
        wizard.onBackPressed()
        assertEquals("Slow down", shadowOf(wizard).resultIntent.getStringExtra("q_3t"))
    }

    /** The end-of-week day (the program's sixth) and its card on MainActivity's Daily Focus tab, not yet answered. */
    private fun weeklyCard(main: MainActivity): Pair<String, View> {
        // Today plus three days in ms (3 × 86,400,000 = 259,200,000). It polls until that date's
        // card shows the get_started label.
        val date = (System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000L).formatDay()
        dayModel(main).selectDay(date)
        until { card(main, date)?.findViewById<TextView>(R.id.get_started)?.text == app.getString(R.string.get_started) }
        return date to card(main, date)!!
    }

    @Test
    fun weeklyCardOpensTheWizardWhoseAnswersReachTheServerThenTheGoalWorksheet() {
        val main = main()
        val (date, weekly) = weeklyCard(main)
        weekly.findViewById<View>(R.id.get_started).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(2, started.requestCode)
        // The weekly card opens the multi-step wizard, and its first page lists two questions.
        val wizard = Robolectric.buildActivity(MultiStepReflectionActivity::class.java, started.intent).setup().get()
        ShadowLooper.idleMainLooper()
        val questions = page(wizard).findViewById<LinearLayout>(R.id.questions_layout)
        assertEquals(2, questions.childCount)
        // Given back after its process was gone, the wizard shows its questions again.
        val again = restored(Robolectric.buildActivity(MultiStepReflectionActivity::class.java, started.intent).setup().get())
        // `again` is a separate copy built from the same intent and then restored; it is only
        // checked for its questions, and the steps after this still drive the first wizard.
        ShadowLooper.idleMainLooper()
        assertEquals(2, page(again).findViewById<LinearLayout>(R.id.questions_layout).childCount)
        questions.getChildAt(0).findViewById<View>(R.id.answer_layout).performClick()
        // One hand-made editor result carries both q_6 and q_6b, so both weekly answers are filled
        // by it.
        shadowOf(wizard).receiveResult(shadowOf(wizard).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("q_6", "More calm").putExtra("q_6b", "Walking"))
        ShadowLooper.idleMainLooper()
        next(wizard)
        // Picks item 0 here and item 2 on the next page; the server must later hold "good" under
        // q_6s and ["gym"] under q_6m.
        page(wizard).findViewById<LinearLayout>(R.id.items_layout).getChildAt(0).performClick()
        next(wizard)
        page(wizard).findViewById<LinearLayout>(R.id.items_layout).getChildAt(2).performClick()
        next(wizard)
        // The page after the picks must be an AudioReflectionFragment titled "Listen", or the cast
        // fails; its next ends the wizard.
        assertEquals("Listen", (wizard.supportFragmentManager.fragments.first { it.isMenuVisible } as AudioReflectionFragment)
            .requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        next(wizard)
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        val result = shadowOf(wizard).resultIntent
        assertEquals(date, result.getStringExtra("extra_day"))

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result)
        // Waits for q_6a; the map compared below must then hold exactly these five ids and no
        // others.
        until { serverAnswers(date)["q_6a"] != null }
        assertEquals(mapOf("q_6" to "More calm", "q_6b" to "Walking", "q_6s" to "good", "q_6m" to "[\"gym\"]", "q_6a" to "true"),
            serverAnswers(date))
        // Once the weekly answers are in, the same button must read goal_worksheet and open
        // GoalWorksheetActivity.
        val goal = card(main, date)!!.findViewById<TextView>(R.id.get_started)
        assertEquals(app.getString(R.string.goal_worksheet), goal.text)
        goal.performClick()
        assertEquals(GoalWorksheetActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun goalWorksheetListsTheWeeklyAnswersAndAnEditedOneReachesTheServer() {
        val main = main()
        val (date, weekly) = weeklyCard(main)
        weekly.findViewById<View>(R.id.get_started).performClick()
        val wizard = shadowOf(main).nextStartedActivityForResult
        // A hand-made wizard result with three weekly answers for the date goes straight to
        // MainActivity.
        shadowOf(main).receiveResult(wizard.intent, Activity.RESULT_OK,
            Intent().putExtra("extra_day", date).putExtra("q_6", "More calm").putExtra("q_6b", "Walking").putExtra("q_6s", "good"))
        until { serverAnswers(date)["q_6b"] != null }
        // Clicked again after the answers reached the server, the button opens the goal worksheet.
        weekly.findViewById<View>(R.id.get_started).performClick()
        val sheet = Robolectric.buildActivity(GoalWorksheetActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val questions = sheet.findViewById<LinearLayout>(R.id.questions_layout)
        until { questions.childCount == 2 }
        // Reads one TextView id from every row, in row order.
        val texts = { id: Int -> (0 until questions.childCount).map { questions.getChildAt(it).findViewById<TextView>(id).text.toString() } }
        assertEquals(listOf("What changed this week?", "What will you keep doing?"), texts(R.id.question_title))
        assertEquals(listOf("More calm", "Walking"), texts(R.id.answer))

        questions.getChildAt(0).findViewById<View>(R.id.answer_layout).performClick()
        val started = shadowOf(sheet).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(EditTextAnswerActivity::class.java, started.intent).setup().get()
        ShadowLooper.idleMainLooper()
        val answer = editor.findViewById<EditText>(R.id.answer)
        assertEquals("More calm", answer.text.toString())
        answer.setText("Calmer still")
        editor.findViewById<View>(R.id.next).performClick()
        shadowOf(sheet).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        ShadowLooper.idleMainLooper()
        // The row must show the edit at once, before the server has it.
        assertEquals(listOf("Calmer still", "Walking"), texts(R.id.answer))
        until { serverAnswers(date)["q_6"] == "Calmer still" }
        // The edit must leave q_6b untouched.
        assertEquals("Walking", serverAnswers(date)["q_6b"])
    }

    @Test
    fun weeklyCardShowsOnItsOwnDayOnceThatDaysFocusIsMarkedDone() {
        // a program that started five days ago: today is its end-of-week day
        BackendServer.start(0, File.createTempFile("content", ".json").apply {
            // Copies the content file with program_started_days_ago raised from 2 to 5 and starts
            // BackendServer on the copy. The replace matches only that exact text, with one space
            // after the colon.
            writeText(File("stubs/server/content.json").readText().replace("\"program_started_days_ago\": 2", "\"program_started_days_ago\": 5"))
        })
        // Signs up again against the server just started.
        StandIn.signUp("rae@example.com")
        UserPreferences(app).reflectionTime = "00:00" // the day's reflection time has come
        val main = main()
        // the day's focus is a task to mark done
        until { tagged(main.supportFragmentManager, "daily_focus_fragment_tag$today")?.view?.findViewById<View>(R.id.submit)?.visibility == View.VISIBLE }
        // The focus card's submit must carry the media_card_submit label. Clicking it marks the
        // focus done on the server, which is polled through isCompleted.
        val focus = tagged(main.supportFragmentManager, "daily_focus_fragment_tag$today")!!.requireView()
        assertEquals(app.getString(R.string.media_card_submit), focus.findViewById<TextView>(R.id.submit).text.toString())
        focus.findViewById<View>(R.id.submit).performClick()
        until { PostUtils.isCompleted(PostUtils.getDayFocus(offMain { ApiClient(UserPreferences(app)).getDailyLog(today)!! })) }

        dayModel(main).selectDay(today) // the day picked again: its weekly card shows
        // The card's parent is the container that is shown or hidden, so its visibility tells
        // whether the weekly card is on screen.
        until { (card(main)?.parent as View?)?.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.get_started), card(main)!!.findViewById<TextView>(R.id.get_started).text)
    }

    @Test
    fun profileMenuOpensAllReflectionsNewestFirst() {
        // ProfileActivity is built directly; its reflections action must start
        // AllReflectionsActivity.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.findViewById<View>(R.id.reflections_action).performClick()
        val started = shadowOf(profile).nextStartedActivity
        val list = Robolectric.buildActivity(AllReflectionsActivity::class.java, started).setup().get()
            .findViewById<RecyclerView>(R.id.reflections_view)
        until {
            // Each poll measures and lays out the list at 1000×4000 px so the RecyclerView binds
            // rows. It waits for two items and a bound first row.
            list.measure(0, 0); list.layout(0, 0, 1000, 4000)
            list.adapter!!.itemCount == 2 && list.getChildAt(0)?.findViewById<TextView>(R.id.question) != null
        }
        // Newest first: the first row must show the most recent reflection's question.
        assertEquals("Which sound stayed with you?", list.getChildAt(0).findViewById<TextView>(R.id.question).text.toString())
    }
}
