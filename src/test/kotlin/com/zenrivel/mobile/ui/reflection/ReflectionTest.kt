package com.zenrivel.mobile.ui.reflection

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.api.ApiClient
import com.zenrivel.mobile.media.PIMediaService
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.await
import com.zenrivel.mobile.data.local.DataRepository as LocalStore
import com.zenrivel.mobile.offMain
import com.zenrivel.mobile.repository.DataRepository
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getChildren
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
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReflectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val today = System.currentTimeMillis().formatDay()

    @Before
    fun setUp() {
        StandIn.fresh()
        offMain { LocalStore.obtain(app).clearAll() }
        StandIn.signUp("rae@example.com")
    }

    /** Runs the main looper until [done] holds. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(2)
        }
        assertTrue(done())
    }

    /** The Daily Focus tab's card, in an activity whose day view model MainActivity's factory built. */
    private fun dailyCard(): Pair<AppCompatActivity, DashboardViewModel2> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dashboard = ViewModelProviders.of(activity).get(DashboardViewModel2::class.java).apply { initialize(activity) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, DailyReflectionFragment()).commitNow()
        until { questions(activity).childCount > 0 }
        return activity to dashboard
    }

    private fun questions(activity: Activity) = activity.findViewById<LinearLayout>(R.id.question_container)

    private fun page(activity: FragmentActivity): View =
        activity.supportFragmentManager.fragments.first { it.isMenuVisible }.requireView()

    private fun pager(activity: Activity) = activity.findViewById<ViewPager>(R.id.pager)

    private fun next(activity: FragmentActivity) {
        page(activity).findViewById<View>(R.id.next).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun serverAnswers(): Map<String, String?> {
        val day = offMain { ApiClient(UserPreferences(app)).getDailyLog(today)!! }
        val reflection = PostUtils.getDayContent(day)
        return (reflection.getChildren()!! + PostUtils.getSurveyPart(reflection).getChildren()!!)
            .flatMap { PostUtils.getElements(it.asJsonObject)!! }
            .associate { PostUtils.getId(it.asJsonObject)!! to PostUtils.getAnswer(it.asJsonObject) }
    }

    @Test
    fun dailyCardOpensTheWizardWhoseAnswersReachTheServer() {
        val (activity, dashboard) = dailyCard()
        assertEquals(2, questions(activity).childCount)
        activity.findViewById<View>(R.id.submit).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2, started.requestCode)
        assertEquals(SingleStepReflectionActivity::class.java.name, started.intent.component!!.className)

        val wizard = Robolectric.buildActivity(SingleStepReflectionActivity::class.java, started.intent).setup().get()
        ShadowLooper.idleMainLooper()
        for (answer in listOf("On the stairs", "Calm")) {
            page(wizard).findViewById<EditText>(R.id.answer).setText(answer)
            next(wizard)
        }
        pager(wizard).currentItem = 3 // past the survey's text step, left unanswered
        ShadowLooper.idleMainLooper()
        page(wizard).findViewById<LinearLayout>(R.id.items_layout).getChildAt(1).performClick()
        next(wizard)
        page(wizard).findViewById<LinearLayout>(R.id.items_layout).getChildAt(0).performClick()
        next(wizard)
        assertTrue(wizard.isFinishing)
        val result = shadowOf(wizard).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        assertEquals(today, result.getStringExtra("extra_day"))

        dashboard.onActivityResult(2, Activity.RESULT_OK, result)
        until { serverAnswers()["q_3"] != null }
        val answers = serverAnswers()
        assertEquals("On the stairs", answers["q_3"])
        assertEquals("Calm", answers["q_3b"])
        assertEquals("restless", answers["q_3s"])
        assertEquals("[\"work\"]", answers["q_3m"])
    }

    @Test
    fun anAnswerEditedFromTheCardReachesTheServer() {
        val (activity, dashboard) = dailyCard()
        dashboard.onActivityResult(2, Activity.RESULT_OK, Intent().putExtra("extra_day", today).putExtra("q_3", "First"))
        until { serverAnswers()["q_3"] == "First" }
        ViewModelProviders.of(activity, dashboard).get(DayViewModel::class.java).selectDay(today)
        until { activity.findViewById<View>(R.id.edit)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.submit).visibility)

        (questions(activity).getChildAt(0) as QuestionView).findViewById<View>(R.id.answer_layout).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(3, started.requestCode)
        val editor = Robolectric.buildActivity(EditTextAnswerActivity::class.java, started.intent).setup().get()
        ShadowLooper.idleMainLooper()
        val answer = editor.findViewById<EditText>(R.id.answer)
        assertEquals("First", answer.text.toString())
        answer.setText("Second")
        editor.findViewById<View>(R.id.next).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)

        dashboard.onActivityResult(3, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        until { serverAnswers()["q_3"] == "Second" }
    }

    @Test
    fun cardCountsDownFromTheReflectionTimeAndShowsAnEndedDayExpired() {
        UserPreferences(app).reflectionTime = "00:00"
        val (activity, dashboard) = dailyCard()
        val status = activity.findViewById<TextView>(R.id.card_status)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(status.text.toString(), status.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d left")))

        val started = (System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).formatDay()
        ViewModelProviders.of(activity, dashboard).get(DayViewModel::class.java).selectDay(started)
        until {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            status.text.toString() == app.getString(R.string.status_expired)
        }
    }

    private fun wizard(): org.robolectric.android.controller.ActivityController<SingleStepReflectionActivity> {
        val day = await<JsonObject> { ok, err -> DataRepository(app).deleteWithDefaults(today, ok, err) }
        val intent = Intent(app, SingleStepReflectionActivity::class.java).putExtra("extra_day", today)
            .putExtra("reflection", PostUtils.getDayContent(day).toString()).putExtra("enable_survey", true)
        return Robolectric.buildActivity(SingleStepReflectionActivity::class.java, intent).setup().also { ShadowLooper.idleMainLooper() }
    }

    @Test
    fun surveyPagesShowTheSurveyAndTheirEditsReachTheResult() {
        val wizard = wizard().get()
        pager(wizard).currentItem = 2
        ShadowLooper.idleMainLooper()
        val survey = page(wizard).findViewById<LinearLayout>(R.id.questions_layout)
        assertEquals("What would you tell a friend about today?",
            survey.getChildAt(0).findViewById<TextView>(R.id.question_title).text.toString())
        assertFalse(page(wizard).findViewById<View>(R.id.next).isEnabled)

        survey.getChildAt(0).findViewById<View>(R.id.answer_layout).performClick()
        val started = shadowOf(wizard).nextStartedActivityForResult
        assertEquals(2, started.requestCode)
        shadowOf(wizard).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("q_3t", "Slow down"))
        wizard.onBackPressed()
        assertEquals("Slow down", shadowOf(wizard).resultIntent.getStringExtra("q_3t"))
    }

    @Test
    fun weeklyWizardPagesThroughItsStepsAndReturnsTheAnswers() {
        val date = (System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000L).formatDay()
        val day = await<JsonObject> { ok, err -> DataRepository(app).deleteWithDefaults(date, ok, err) }
        val opener = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val service = Robolectric.buildService(PIMediaService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PIMediaService::class.java), service.onBind(null))
        opener.startMultiStepReflectionActivity(date, PostUtils.getWeeklyReflection(day)!!, true, 2)
        val started = shadowOf(opener).nextStartedActivityForResult
        val wizard = Robolectric.buildActivity(MultiStepReflectionActivity::class.java, started.intent).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(2, page(wizard).findViewById<LinearLayout>(R.id.questions_layout).childCount)
        pager(wizard).currentItem = 1
        ShadowLooper.idleMainLooper()
        page(wizard).findViewById<LinearLayout>(R.id.items_layout).getChildAt(0).performClick()
        next(wizard)
        page(wizard).findViewById<LinearLayout>(R.id.items_layout).getChildAt(2).performClick()
        next(wizard)
        assertEquals("Listen", (wizard.supportFragmentManager.fragments.first { it.isMenuVisible } as AudioReflectionFragment)
            .requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        next(wizard)
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        val result = shadowOf(wizard).resultIntent
        assertEquals(date, result.getStringExtra("extra_day"))
        assertEquals("true", result.getStringExtra("q_6a"))
    }
}
