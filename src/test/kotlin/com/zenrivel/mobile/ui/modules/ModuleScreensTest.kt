package com.zenrivel.mobile.ui.modules

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.await
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.media.PIMediaService
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getMediaList
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.ui.answerView
import com.zenrivel.mobile.ui.titleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The module screens as the program opens them, against the backend stand-in's module content. */
@RunWith(RobolectricTestRunner::class)
class ModuleScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var provider: PIDataProvider
    private lateinit var progressId: String
    private lateinit var module: JsonObject

    @Before
    fun setUp() {
        StandIn.fresh()
        StandIn.signUp("mia@example.com")
        provider = PIDataProvider(app)
        progressId = PostUtils.getId(await<JsonObject> { ok, err -> provider.sendWithDefaults("module_basics", "First run", ok, err) })!!
        module = await<JsonObject> { ok, err -> provider.fetchModule("module_basics", progressId, ok, err, false) }["first_item"].asJsonObject
    }

    private fun step(id: String) = await<JsonObject> { ok, err -> provider.fetchStepData("module_basics", id, progressId, ok, err, false) }

    private fun component(stepId: String, id: String) = PostUtils.getComponents(step(stepId))!!.map { it.asJsonObject }.first { PostUtils.getId(it) == id }

    private fun save(stepId: String, id: String, value: JsonArray? = null) = await<JsonObject> { ok, err ->
        provider.saveProgress("module_basics", progressId, component(stepId, id), JsonObject().apply { value?.let { add("value", it) } }, ok, err)
    }

    private fun saved(stepId: String, id: String) = await<JsonObject> { ok, err ->
        provider.fetchComponent("module_basics", stepId, id, progressId, ok, err, false)
    }

    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(2)
        }
    }

    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, String?>): T =
        Robolectric.buildActivity(cls, Intent(app, cls).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    private fun <T : Activity> openComponent(cls: Class<T>, stepId: String, id: String) =
        open(cls, "extra_module" to module.toString(), "extra_step" to step(stepId).toString(),
            "extra_component" to component(stepId, id).toString(), "extra_progress_id" to progressId)

    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun Activity.finished() = isFinishing

    @Test
    fun moduleShowsItsStepsAndWorksheetRowAndOpensAnUnlockedStep() {
        val card = await<JsonArray> { ok, err -> provider.getCurrentUser(ok, err, false) }[0].asJsonObject
            .let { it.getMediaList()!![0].asJsonObject }
        val activity = open(ModuleActivity::class.java, "extra_item" to card.toString())
        val steps = activity.findViewById<RecyclerView>(R.id.stepsList)
        until("the steps") { steps.adapter!!.itemCount == 3 }

        assertEquals(View.VISIBLE, steps.row(1).findViewById<View>(R.id.lock).visibility)
        steps.row(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ModuleStepActivity::class.java.name, next.component!!.className)
        assertEquals("step_intro", PostUtils.getId(PostUtils.parseJson(next.getStringExtra("extra_step_item"))))
        assertEquals(progressId, next.getStringExtra("extra_progress_id"))
    }

    @Test
    fun aNewRunIsSavedUnderItsNameAndOpened() {
        val card = JsonObject().apply { add("first_item", module) }
        val activity = open(NewModuleActivity::class.java, "extra_item" to card.toString())
        val submit = activity.findViewById<View>(R.id.submit)
        assertFalse(submit.isEnabled)
        activity.findViewById<TextView>(R.id.input).text = "Second run"
        assertTrue(submit.isEnabled)
        submit.performClick()

        until("the module") { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = PostUtils.parseJson(shadowOf(activity).nextStartedActivity.getStringExtra("extra_item"))
        val run = opened!!["second_item"].asJsonObject
        assertEquals("Second run", run.getTitle())
        val reloaded = await<JsonObject> { ok, err -> provider.fetchModule("module_basics", PostUtils.getId(run), ok, err, false) }
        assertEquals("Second run", reloaded["second_item"].asJsonObject.getTitle())
    }

    @Test
    fun stepOpensEachComponentByTypeAndShowsItsSummaryOnceDone() {
        val activity = open(ModuleStepActivity::class.java, "extra_module_item" to module.toString(),
            "extra_step_item" to module["steps"].asJsonArray[0].toString(), "extra_progress_id" to progressId, "extra_progress_title" to "First run")
        val list = activity.findViewById<RecyclerView>(R.id.list)
        until("the components") { list.adapter!!.itemCount == 3 }

        list.row(0).performClick()
        val text = shadowOf(activity).nextStartedActivity
        assertEquals(ModuleTextComponentActivity::class.java.name, text.component!!.className)
        list.row(1).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity == null)

        save("step_intro", "comp_intro_text")
        save("step_intro", "comp_intro_audio")
        save("step_intro", "comp_intro_check", JsonArray().apply { add("calm") })
        shadowOf(activity).receiveResult(text, Activity.RESULT_OK, null)
        until("the summary") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ModuleStepSummaryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun textComponentShowsItsParagraphsAndIsMarkedDone() {
        val activity = openComponent(ModuleTextComponentActivity::class.java, "step_intro", "comp_intro_text")
        val list = activity.findViewById<RecyclerView>(R.id.list)
        until("the paragraphs") { list.adapter!!.itemCount == 1 && activity.findViewById<View>(R.id.submit).visibility == View.VISIBLE }
        assertEquals("Welcome", list.row(0).findViewById<TextView>(R.id.header).text.toString())
        assertEquals("A few minutes a day is enough.", list.row(0).findViewById<TextView>(R.id.text).text.toString())

        activity.findViewById<View>(R.id.submit).performClick()
        until("the save") { activity.finished() }
        assertTrue(PostUtils.isDone(saved("step_intro", "comp_intro_text")))
    }

    @Test
    fun audioComponentShowsThePlayerAndKeepsSubmitForTheEnd() {
        val service = Robolectric.buildService(PIMediaService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PIMediaService::class.java), service.onBind(null))
        val activity = openComponent(ModuleAudioActivity::class.java, "step_intro", "comp_intro_audio")
        until("the player") { activity.findViewById<View>(R.id.audio_container).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.submit).visibility)
    }

    @Test
    fun reflectionTakesOneAnswerAPageAndKeepsWhatWasSaved() {
        val activity = openComponent(ModuleReflectionComponentActivity::class.java, "step_goal", "comp_goal_input")
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        until("the inputs") { pager.adapter?.count == 2 }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("tips"))
        // The required input starts with its hint.
        val first = pager.getChildAt(0)
        assertEquals("Your goal", first.titleView!!.text.toString())
        assertEquals("One sentence", first.answerView!!.text.toString())

        first.answerView!!.setText("Run daily")
        activity.findViewById<View>(R.id.submit).performClick()
        until("the next page") { pager.currentItem == 1 }
        activity.findViewById<View>(R.id.go_back).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Run daily", pager.getChildAt(0).answerView!!.text.toString())

        val value = saved("step_goal", "comp_goal_input")["content_item"].asJsonObject["value"].asJsonArray
        assertEquals("goal", PostUtils.getText(value[0].asJsonObject, "key"))
        assertEquals("Run daily", PostUtils.getText(value[0].asJsonObject))
    }

    @Test
    fun remindersMenuShowsTheListAndTheItemThatHidesIt() {
        val activity = openComponent(ModuleReflectionComponentActivity::class.java, "step_goal", "comp_goal_input")
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        until("the reminders") { toolbar.menu.findItem(R.id.remindersOn) != null }
        val reminders = activity.findViewById<RecyclerView>(R.id.remindersList)
        assertEquals(View.GONE, reminders.visibility)

        toolbar.menu.performIdentifierAction(R.id.remindersOn, 0)
        assertEquals(View.VISIBLE, reminders.visibility)
        assertNotNull(toolbar.menu.findItem(R.id.remindersOff))
        assertEquals("Keep it short", (reminders.row(0) as TextView).text.toString())
    }

    @Test
    fun groupedCardsAreAnsweredYesOrNoAndTheYesesSubmitted() {
        val activity = openComponent(GroupedMultiselectModuleComponentActivity::class.java, "step_intro", "comp_intro_check")
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val submit = activity.findViewById<View>(R.id.submit)
        until("the cards") { pager.adapter?.count == 2 }
        assertEquals(View.GONE, submit.visibility)

        pager.getChildAt(0).findViewById<View>(R.id.positive_fab).performClick()
        assertEquals(1, pager.currentItem)
        pager.getChildAt(1).findViewById<View>(R.id.negative_fab).performClick()
        assertEquals(View.VISIBLE, submit.visibility)
        assertTrue(submit.isEnabled)

        submit.performClick()
        until("the save") { activity.finished() }
        val value = saved("step_intro", "comp_intro_check")["content_item"].asJsonObject["value"].asJsonArray
        assertEquals(listOf("rush"), value.map { it.asString })
    }

    @Test
    fun worksheetShowsTheAnswersAndIsMarkedDone() {
        save("step_goal", "comp_goal_input", JsonArray().apply { add(JsonObject().apply { addProperty("key", "goal"); addProperty("text", "Run daily") }) })
        val activity = openComponent(ModuleWorksheetActivity::class.java, "step_goal", "comp_goal_review")
        val sheet = activity.findViewById<RecyclerView>(R.id.worksheet)
        until("the worksheet") { sheet.adapter!!.itemCount == 1 && activity.findViewById<View>(R.id.submit).visibility == View.VISIBLE }
        val section = sheet.row(0)
        assertEquals("Your goal", section.findViewById<TextView>(R.id.header).text.toString())
        val paragraph = section.findViewById<LinearLayout>(R.id.paragraphs_container).getChildAt(0)
        assertEquals("Write your goal", paragraph.titleView!!.text.toString())
        val block = paragraph.findViewById<LinearLayout>(R.id.blocks_container).getChildAt(0)
        assertEquals("Run daily", block.findViewById<TextView>(R.id.text).text.toString())

        activity.findViewById<View>(R.id.submit).performClick()
        until("the save") { activity.finished() }
        assertTrue(PostUtils.isDone(saved("step_goal", "comp_goal_review")))
    }

    @Test
    fun worksheetRowOpensTheWorksheetOfItsModuleForItsPdf() {
        val card = await<JsonObject> { ok, err -> provider.fetchModule("module_basics", progressId, ok, err, false) }
        val adapter = ModuleStepListAdapter {}.apply {
            isLoading = false
            items = card["first_item"].asJsonObject["steps"].asJsonArray
            selectedComponent = card["second_item"].asJsonObject.apply { addProperty("done", true) }
        }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val holder = adapter.createViewHolder(LinearLayout(host), adapter.getItemViewType(2))
        adapter.bindViewHolder(holder, 2)
        holder.itemView.performClick()

        val next = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(ModuleWorksheetActivity::class.java, next).setup().get()
        val sheet = activity.findViewById<RecyclerView>(R.id.worksheet)
        until("the worksheet") { activity.findViewById<View>(R.id.submit).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.save_pdf), activity.findViewById<TextView>(R.id.text).text.toString())
        assertEquals(0, sheet.adapter!!.itemCount)
    }

    @Test
    fun summaryListsThePointsTheStepEarned() {
        val activity = open(ModuleStepSummaryActivity::class.java, "extra_module_item" to module.toString(),
            "extra_step_item" to module["steps"].asJsonArray[0].toString(), "extra_progress_id" to progressId)
        val points = activity.findViewById<LinearLayout>(R.id.points_layout)
        until("the points") { points.childCount == 3 }
        assertEquals(listOf("+10", "+1", "+2"), (0 until 3).map { points.getChildAt(it).findViewById<TextView>(R.id.points).text.toString() })
        assertEquals("Introduction is completed", activity.findViewById<TextView>(R.id.description).text.toString())
    }
}
