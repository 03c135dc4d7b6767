/*
 * Robolectric tests that open the module screens one after another by clicking through them: the
 * modules list, a module's steps, a step's components, the step summary and the worksheet. setUp
 * runs before each test and creates a fresh PIDataProvider. startRun, save and saved use that
 * provider through await to create a run of module_basics, record a component's progress and read
 * it back. Tests call them to set up the progress that unlocks later steps, or to check what a
 * screen submitted. module, step and component build on one another, and each waits with until for
 * its screen's loaded data before handing on the next started activity. Several tests pass a
 * screen through restored and wait for its data to load again.
 */
package com.zenrivel.mobile.ui.modules

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.api.ApiException
import com.zenrivel.mobile.await
import com.zenrivel.mobile.restored
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.media.MediaFixture
import com.zenrivel.mobile.media.PIMediaService
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.ui.answerView
import com.zenrivel.mobile.ui.modules.ModulesActivityTest.Companion.card
import com.zenrivel.mobile.ui.modules.ModulesActivityTest.Companion.next
import com.zenrivel.mobile.ui.modules.ModulesActivityTest.Companion.openModules
import com.zenrivel.mobile.ui.modules.ModulesActivityTest.Companion.until
import com.zenrivel.mobile.ui.reviewActionView
import com.zenrivel.mobile.ui.startNewActionView
import com.zenrivel.mobile.ui.titleView
import com.zenrivel.mobile.ui.viewmodel.ModuleViewModel
import com.zenrivel.mobile.ui.viewmodel.WorksheetViewModel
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
import stub.backend.BackendServer
import java.io.File

/**
 * The module screens as the program opens them, from the modules list that a push turns on, against
 * the backend stand-in's module content. Runs made and components done before a test are saved
 * through the data provider, as an earlier session would have.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Replaced in setUp before every test, so no provider state carries over between tests.
     */
    private lateinit var provider: PIDataProvider

    @Before
    fun setUp() {
        StandIn.fresh()
        StandIn.signUp("mia@example.com")
        provider = PIDataProvider(app)
    }

    /**
     * Creates a run named "First run" with default values, blocks until the success or error
     * callback fires, and returns the new run's id. The !! fails the test if the reply has no id.
     */
    private fun startRun(): String =
        PostUtils.getId(await<JsonObject> { ok, err -> provider.sendWithDefaults("module_basics", "First run", ok, err) })!!

    /**
     * Without a value, the second object sent is empty. The tests use this form to mark text,
     * audio and review components done, and pass a value only for components that hold answers.
     */
    private fun save(run: String, stepId: String, id: String, value: JsonArray? = null) = await<JsonObject> { ok, err ->
        provider.saveProgress("module_basics", run, JsonObject().apply { addProperty("id", id) },
            JsonObject().apply { value?.let { add("value", it) } }, ok, err)
    }

    /**
     * Returns the component as stored for this run, which tests read through isDone or its
     * content_item value.
     */
    private fun saved(run: String, stepId: String, id: String) = await<JsonObject> { ok, err ->
        provider.fetchComponent("module_basics", stepId, id, run, ok, err, false)
    }

    /**
     * A RecyclerView under test has no parent layout, so it is measured and laid out at a fixed
     * 1080×4000 to make it bind its rows. Without this, findViewHolderForAdapterPosition returns
     * null and the !! fails. The height leaves room for the three rows the tests reach.
     */
    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The modules list, then the first module's card, to its module screen with its steps loaded. */
    private fun module(): ModuleActivity {
        val modules = openModules()
        // The first card becomes clickable in one of two ways: the card itself gets a click
        // listener, or its review action becomes visible. The wait accepts either.
        until { card(modules, 0)?.run { reviewActionView?.visibility == View.VISIBLE || hasOnClickListeners() } == true }
        // Clicks the card if it has a listener, otherwise its review action. This matches
        // whichever form the wait above saw.
        card(modules, 0)!!.run { if (hasOnClickListeners()) performClick() else reviewActionView!!.performClick() }
        return next(modules) as ModuleActivity
    }

    /** The step at [row] of the module screen, with its components loaded. */
    private fun step(row: Int): ModuleStepActivity {
        val module = module()
        val steps = module.findViewById<RecyclerView>(R.id.stepsList)
        // Three rows: two steps followed by the worksheet row.
        until { steps.adapter!!.itemCount == 3 }
        steps.row(row).performClick()
        val step = next(module) as ModuleStepActivity
        val list = step.findViewById<RecyclerView>(R.id.list)
        // The step is returned only after its adapter has rows and reports view type 2 at position
        // 0, so callers can click a row straight away.
        until { (list.adapter?.itemCount ?: 0) > 0 && list.adapter!!.getItemViewType(0) == 2 }
        return step
    }

    /** The component at [row] of the step at [stepRow], opened from its step screen. */
    private fun component(stepRow: Int, row: Int): Activity {
        val step = step(stepRow)
        // A click on a locked component starts nothing, and then next fails. Callers therefore
        // save the earlier components of the step first.
        step.findViewById<RecyclerView>(R.id.list).row(row).performClick()
        return next(step)
    }

    @Test
    fun aNewRunIsSavedUnderItsNameAndOpened() {
        val modules = openModules()
        until { card(modules, 0)?.startNewActionView?.visibility == View.VISIBLE }
        card(modules, 0)!!.startNewActionView!!.performClick()
        // The screen as it comes back after its process was gone.
        val activity = restored(next(modules) as NewModuleActivity)
        val submit = activity.findViewById<View>(R.id.submit)
        // Submit stays disabled until a name is typed into the input.
        assertFalse(submit.isEnabled)
        activity.findViewById<TextView>(R.id.input).text = "Second run"
        assertTrue(submit.isEnabled)
        submit.performClick()

        until { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = next(activity) as ModuleActivity
        // The opened module screen receives the new run as JSON under "second_item" in its
        // "extra_item" extra, and the run's title is the name that was typed.
        val run = PostUtils.parseJson(opened.intent.getStringExtra("extra_item"))!!["second_item"].asJsonObject
        assertEquals("Second run", run.getTitle())
        until { opened.findViewById<RecyclerView>(R.id.stepsList).adapter!!.itemCount == 3 }
        // Passing RESULT_OK from the module screen back to the new-run screen makes that screen
        // finish.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aModuleThatNeedsASubscriptionStartsNoRunWithoutOne() {
        val modules = openModules()
        until { card(modules, 1)?.startNewActionView != null }
        // Taps the third entry in the categories row. The test then waits for the second card's
        // start action to become visible.
        modules.findViewById<LinearLayout>(R.id.categories).getChildAt(2).performClick()
        until { card(modules, 1)?.startNewActionView?.visibility == View.VISIBLE }
        card(modules, 1)!!.startNewActionView!!.performClick()
        val activity = next(modules) as NewModuleActivity
        activity.findViewById<TextView>(R.id.input).text = "Plan"
        activity.findViewById<View>(R.id.submit).performClick()
        val saved = ViewModelProviders.of(activity).get(ModuleViewModel::class.java).moduleData
        until { saved.value?.error != null }
        // The save fails with an ApiException carrying this code. After that, no screen is started
        // and the new-run screen stays open.
        assertEquals("BR009", (saved.value!!.error as ApiException).code)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun moduleShowsItsStepsAndWorksheetRowAndOpensAnUnlockedStep() {
        val run = startRun()
        val activity = module()
        val steps = activity.findViewById<RecyclerView>(R.id.stepsList)
        until { steps.adapter!!.itemCount == 3 }
        // With nothing saved in the run, only the first step is unlocked. The second step shows
        // its lock, and the last row is the worksheet.
        assertEquals(View.GONE, steps.row(0).findViewById<View>(R.id.lock).visibility)
        assertEquals(View.VISIBLE, steps.row(1).findViewById<View>(R.id.lock).visibility)
        assertEquals(activity.getString(R.string.worksheet), steps.row(2).findViewById<TextView>(R.id.title).text.toString())

        steps.row(1).performClick()
        // A click on the locked step starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        steps.row(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ModuleStepActivity::class.java.name, next.component!!.className)
        // The step screen gets the step as JSON in "extra_step_item" and the run id in
        // "extra_progress_id".
        assertEquals("step_intro", PostUtils.getId(PostUtils.parseJson(next.getStringExtra("extra_step_item"))))
        assertEquals(run, next.getStringExtra("extra_progress_id"))
        // Given back after its process was gone, the screen loads its steps again.
        val again = restored(activity)
        until { again.findViewById<RecyclerView>(R.id.stepsList).adapter!!.itemCount == 3 }
    }

    @Test
    fun stepOpensEachComponentByTypeAndItsSummaryOnceDone() {
        val run = startRun()
        val activity = step(0)
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // The introduction step has three components: text, audio and a grouped choice.
        assertEquals(3, list.adapter!!.itemCount)
        list.row(0).performClick()
        val text = shadowOf(activity).nextStartedActivity
        assertEquals(ModuleTextComponentActivity::class.java.name, text.component!!.className)
        list.row(1).performClick()
        // The audio row starts nothing while the text component is not yet done.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Completes all three components on the server. Returning RESULT_OK from the text screen
        // then makes the step screen open its summary instead of staying on the list.
        save(run, "step_intro", "comp_intro_text")
        save(run, "step_intro", "comp_intro_audio")
        save(run, "step_intro", "comp_intro_check", JsonArray().apply { add("calm") })
        shadowOf(activity).receiveResult(text, Activity.RESULT_OK, null)
        until { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ModuleStepSummaryActivity::class.java.name, shadowOf(activity).peekNextStartedActivity().component!!.className)
        val again = restored(activity).findViewById<RecyclerView>(R.id.list)
        until { again.adapter!!.itemCount == 3 }
    }

    @Test
    fun summaryListsThePointsTheStepEarned() {
        val run = startRun()
        save(run, "step_intro", "comp_intro_text")
        save(run, "step_intro", "comp_intro_audio")
        val step = step(0)
        // Opens the third component while the first two are done. Its result comes back only after
        // that component is also saved, so the summary is reached through the grouped screen's
        // return.
        step.findViewById<RecyclerView>(R.id.list).row(2).performClick()
        val grouped = shadowOf(step).nextStartedActivity
        save(run, "step_intro", "comp_intro_check", JsonArray().apply { add("calm") })
        shadowOf(step).receiveResult(grouped, Activity.RESULT_OK, null)
        until { shadowOf(step).peekNextStartedActivity() != null }
        val activity = next(step)
        val points = activity.findViewById<LinearLayout>(R.id.points_layout)
        until { points.childCount == 3 }
        // Each of the three components contributes one row of points, listed in component order.
        assertEquals(listOf("+10", "+1", "+2"), (0 until 3).map { points.getChildAt(it).findViewById<TextView>(R.id.points).text.toString() })
        assertEquals("Introduction is completed", activity.findViewById<TextView>(R.id.description).text.toString())
        val again = restored(activity).findViewById<LinearLayout>(R.id.points_layout)
        until { again.childCount == 3 }
    }

    @Test
    fun textComponentShowsItsParagraphsAndIsMarkedDone() {
        // Starts a run first, because the text screen records its completion against that run.
        val run = startRun()
        // The screen as it comes back after its process was gone.
        val activity = restored(component(0, 0) as ModuleTextComponentActivity)
        val list = activity.findViewById<RecyclerView>(R.id.list)
        until { list.adapter!!.itemCount == 1 && activity.findViewById<View>(R.id.submit).visibility == View.VISIBLE }
        assertEquals("Welcome", list.row(0).findViewById<TextView>(R.id.header).text.toString())
        assertEquals("A few minutes a day is enough.", list.row(0).findViewById<TextView>(R.id.text).text.toString())

        activity.findViewById<View>(R.id.submit).performClick()
        until { activity.isFinishing }
        // Submit records the text component as done for the run on the server.
        assertTrue(PostUtils.isDone(saved(run, "step_intro", "comp_intro_text")))
    }

    @Test
    fun audioComponentIsPlayedToItsEndAndThenSubmitted() {
        // The stand-in's content with the audio's link on a short file served here.
        val media = MediaFixture(seconds = 2)
        try {
            val content = File.createTempFile("content", ".json").apply { deleteOnExit() }
            // Writes a copy of the content file with the audio link replaced by the fixture's URI.
            // The component's player then loads the two-second file served by MediaFixture.
            content.writeText(File("stubs/server/content.json").readText().replace("https://media.backend.example/intro.mp3", media.uri.toString()))
            BackendServer.start(0, content)
            StandIn.signUp("mia@example.com")
            val run = startRun()
            // The audio component stays locked until the text component is done.
            save(run, "step_intro", "comp_intro_text")
            val service = Robolectric.buildService(PIMediaService::class.java, Intent().setAction("start")).create().startCommand(0, 1).get()
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PIMediaService::class.java), service.onBind(null))
            val activity = component(0, 1) as ModuleAudioActivity
            until { activity.findViewById<View>(R.id.audio_container).visibility == View.VISIBLE }
            // The length the component's data gives, before anything is played.
            assertEquals("03:00", activity.findViewById<TextView>(R.id.remained_time_view).text.toString())
            val submit = activity.findViewById<View>(R.id.submit)
            // Submit stays hidden until the audio has been played to its end.
            assertEquals(View.GONE, submit.visibility)

            activity.findViewById<View>(R.id.play_view).performClick()
            // The test polls through the fixture until playback ends and submit shows.
            media.runUntil { submit.visibility == View.VISIBLE }
            submit.performClick()
            media.runUntil { activity.isFinishing }
            assertTrue(PostUtils.isDone(saved(run, "step_intro", "comp_intro_audio")))
        } finally {
            // Closed in finally, so the fixture is shut even when an assertion fails.
            media.close()
        }
    }

    @Test
    fun groupedCardsAreAnsweredYesOrNoAndTheYesesSubmitted() {
        val run = startRun()
        save(run, "step_intro", "comp_intro_text")
        save(run, "step_intro", "comp_intro_audio")
        val activity = component(0, 2) as GroupedMultiselectModuleComponentActivity
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val submit = activity.findViewById<View>(R.id.submit)
        // The grouped component shows two cards. Submit stays hidden until both are answered.
        until { pager.adapter?.count == 2 }
        assertEquals(View.GONE, submit.visibility)

        pager.getChildAt(0).findViewById<View>(R.id.positive_fab).performClick()
        // Answering yes moves the pager to the next card.
        assertEquals(1, pager.currentItem)
        pager.getChildAt(1).findViewById<View>(R.id.negative_fab).performClick()
        // Submit appears and is enabled only once the last card has an answer.
        assertEquals(View.VISIBLE, submit.visibility)
        assertTrue(submit.isEnabled)

        submit.performClick()
        until { activity.isFinishing }
        val value = saved(run, "step_intro", "comp_intro_check")["content_item"].asJsonObject["value"].asJsonArray
        // Only the card answered yes is saved in the value array, so the no answer leaves "rush"
        // as the single entry.
        assertEquals(listOf("rush"), value.map { it.asString })
    }

    /** Does the introduction, so that the goal step opens. */
    private fun introDone(run: String) {
        save(run, "step_intro", "comp_intro_text")
        save(run, "step_intro", "comp_intro_audio")
        save(run, "step_intro", "comp_intro_check", JsonArray().apply { add("calm") })
    }

    @Test
    fun reflectionTakesOneAnswerAPageWithItsRemindersAndKeepsWhatWasSaved() {
        val run = startRun()
        introDone(run)
        // The goal step's first component opens only because introDone has completed every
        // introduction component.
        val activity = component(1, 0) as ModuleReflectionComponentActivity
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        until { pager.adapter?.count == 2 }
        // The reflection screen adds a fragment tagged "tips" when it loads.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("tips"))
        // The required input starts with its hint.
        val first = pager.getChildAt(0)
        assertEquals("Your goal", first.titleView!!.text.toString())
        assertEquals("One sentence", first.answerView!!.text.toString())

        // The reminders menu shows the list, and then the item that hides it.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val reminders = activity.findViewById<RecyclerView>(R.id.remindersList)
        assertEquals(View.GONE, reminders.visibility)
        // Selecting the reminders-on item shows the list and swaps the menu so the reminders-off
        // item is offered.
        toolbar.menu.performIdentifierAction(R.id.remindersOn, 0)
        assertEquals(View.VISIBLE, reminders.visibility)
        assertNotNull(toolbar.menu.findItem(R.id.remindersOff))
        assertEquals("Keep it short", (reminders.row(0) as TextView).text.toString())

        first.answerView!!.setText("Run daily")
        activity.findViewById<View>(R.id.submit).performClick()
        // Submit on a page saves its answer and moves the pager on to the next page.
        until { pager.currentItem == 1 }
        activity.findViewById<View>(R.id.go_back).performClick()
        ShadowLooper.idleMainLooper()
        // Going back shows the page's saved answer rather than an empty input.
        assertEquals("Run daily", pager.getChildAt(0).answerView!!.text.toString())

        val value = saved(run, "step_goal", "comp_goal_input")["content_item"].asJsonObject["value"].asJsonArray
        // Each answer is stored as an object whose "key" names its input, here "goal", and whose
        // text is the typed answer.
        assertEquals("goal", PostUtils.getText(value[0].asJsonObject, "key"))
        assertEquals("Run daily", PostUtils.getText(value[0].asJsonObject))
    }

    @Test
    fun worksheetShowsTheAnswersAndIsMarkedDone() {
        val run = startRun()
        introDone(run)
        // Saves a goal answer in the same shape the reflection screen writes, so the worksheet has
        // something to show.
        save(run, "step_goal", "comp_goal_input", JsonArray().apply { add(JsonObject().apply { addProperty("key", "goal"); addProperty("text", "Run daily") }) })
        val activity = component(1, 1) as ModuleWorksheetActivity
        val sheet = activity.findViewById<RecyclerView>(R.id.worksheet)
        // The worksheet has two sections, one per step, and shows submit once loaded.
        until { sheet.adapter!!.itemCount == 2 && activity.findViewById<View>(R.id.submit).visibility == View.VISIBLE }
        val section = sheet.row(1)
        assertEquals("Your goal", section.findViewById<TextView>(R.id.header).text.toString())
        val paragraph = section.findViewById<LinearLayout>(R.id.paragraphs_container).getChildAt(0)
        assertEquals("Write your goal", paragraph.titleView!!.text.toString())
        val block = paragraph.findViewById<LinearLayout>(R.id.blocks_container).getChildAt(0)
        assertEquals("Run daily", block.findViewById<TextView>(R.id.text).text.toString())
        // The introduction's choice shows as its card's text.
        val choice = sheet.row(0).findViewById<LinearLayout>(R.id.paragraphs_container).getChildAt(0)
        // The introduction's saved "calm" choice appears as the text of its card, not as the raw
        // value.
        assertEquals("I stay calm under pressure", choice.findViewById<LinearLayout>(R.id.blocks_container).getChildAt(0).findViewById<TextView>(R.id.text).text.toString())

        activity.findViewById<View>(R.id.submit).performClick()
        until { activity.isFinishing }
        // Submitting the worksheet marks the goal step's review component as done.
        assertTrue(PostUtils.isDone(saved(run, "step_goal", "comp_goal_review")))
        val again = restored(activity).findViewById<RecyclerView>(R.id.worksheet)
        until { again.adapter!!.itemCount == 2 }
    }

    @Test
    fun theWorksheetRowOfADoneRunOpensItsWorksheetToShareAsPdf() {
        val run = startRun()
        introDone(run)
        save(run, "step_goal", "comp_goal_input", JsonArray().apply { add(JsonObject().apply { addProperty("key", "goal"); addProperty("text", "Run daily") }) })
        // With the review component saved, the run counts as done. The worksheet row then opens
        // the worksheet with a save-as-PDF action in place of submit.
        save(run, "step_goal", "comp_goal_review")
        val module = module()
        val steps = module.findViewById<RecyclerView>(R.id.stepsList)
        until { steps.adapter!!.itemCount == 3 }
        steps.row(2).performClick()

        val activity = next(module) as ModuleWorksheetActivity
        val sheet = activity.findViewById<RecyclerView>(R.id.worksheet)
        until { sheet.adapter!!.itemCount == 2 && activity.findViewById<View>(R.id.submit).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.save_pdf), activity.findViewById<View>(R.id.submit).findViewById<TextView>(R.id.text).text.toString())
        assertEquals("Introduction", sheet.row(0).findViewById<TextView>(R.id.header).text.toString())

        val submit = activity.findViewById<View>(R.id.submit)
        submit.performClick()
        // The spinner inside submit shows while the PDF is being made.
        assertEquals(View.VISIBLE, submit.findViewById<View>(R.id.spinner).visibility)
        // exportPdf can't draw here (PdfDocument has no native part under Robolectric), so the file it
        // writes is handed on as it would be: a chooser views it through the FileProvider, the spinner stops.
        val file = File(activity.filesDir, "sheet.pdf").apply { writeText("%PDF-1.4") }
        @Suppress("UNCHECKED_CAST")
        (ViewModelProviders.of(activity).get(WorksheetViewModel::class.java).pdfFile as MutableLiveData<File>).value = file
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_VIEW intent.
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Reading the intent's URI through the content resolver returns the file's bytes, which
        // shows the URI points at the written file.
        assertEquals("%PDF-1.4", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())
        // The spinner hides once the file has been handed on.
        assertEquals(View.GONE, submit.findViewById<View>(R.id.spinner).visibility)
    }
}
