/*
 * Shows the sub-steps of a reflection's first step as edit-text pages, followed by survey pages
 * when the "enable_survey" extra is true. Answers gather in resultIntent, which starts with the
 * day and collects each saved element and the extras of successful activity results. That intent
 * is returned with RESULT_OK on save and with RESULT_CANCELED on skip or back. Non-null values
 * also go to the view model, which receives the parsed reflection unless the activity is being
 * restored from a configuration change.
 */
package com.zenrivel.mobile.ui.reflection

import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.id
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.answerOf
import com.zenrivel.mobile.repository.childOf
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.placeholderOf
import com.zenrivel.mobile.repository.stepsOf
import com.zenrivel.mobile.repository.subStepsOf
import com.zenrivel.mobile.repository.surveyReflectionOf
import com.zenrivel.mobile.repository.type
import com.zenrivel.mobile.ui.viewmodel.ReflectionViewModel

class SingleStepReflectionActivity : AppCompatActivity(), ReflectionCallbacks {

    private val viewModel: ReflectionViewModel
        get() = ViewModelProviders.of(this)[ReflectionViewModel::class.java]

    private val reflection by lazy { PostUtils.gson.fromJson(intent.getStringExtra("reflection"), JsonObject::class.java) }
    /**
     * Recomputed from the parsed reflection on each access.
     */
    private val surveyReflection: JsonObject?
        get() = surveyReflectionOf(reflection)
    /**
     * Survey pages stay off unless the caller sets the flag.
     */
    private val surveyEnabled by lazy { intent.getBooleanExtra("enable_survey", false) }
    /**
     * Only the first top-level step's sub-steps become edit-text pages; null when either is
     * missing, which leaves zero of them.
     */
    private val steps by lazy { reflection.stepsOf?.get(0)?.asJsonObject?.subStepsOf }
    private val pager: ViewPager? by lazy { findViewById<ViewPager?>(R.id.pager) }

    override val day: String?
        get() = intent.getStringExtra("extra_day")

    /**
     * Lives as long as this activity instance, so answers collected before a recreation are not in
     * it.
     */
    private val resultIntent = Intent()

    override fun saveAndNext(elementId: String?, elementValue: String?) {
        // Only a null elementId is skipped; a null value is still stored under its key, unlike the
        // multi-step flow.
        if (elementId != null) resultIntent.putExtra(elementId, elementValue)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun saveAndPrevious(elementId: String?, elementValue: String?) {
        if (elementId != null) resultIntent.putExtra(elementId, elementValue)

        if (elementId != null && elementValue != null) {
            // The view model gets the pair only when both are non-null.
            viewModel.updateElementValue(elementId, elementValue)
        }

        // Moves one page forward after saving.
        pager?.let { it.setCurrentItem(it.currentItem + 1, true) }
    }

    override fun onComplete() {
        pager?.let { it.setCurrentItem(it.currentItem - 1, true) }
    }

    override fun onSkip() {
        setResult(Activity.RESULT_CANCELED, resultIntent)
        finish()
    }

    override fun onBackPressed() {
        // Back returns the collected answers with RESULT_CANCELED, as skip does.
        setResult(Activity.RESULT_CANCELED, resultIntent)
        super.onBackPressed()
    }

    /**
     * Answers edited from a survey page come back here: they go to the view model, as in the
     * multi-step flow, and into the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.applyActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK data is merged, and its keys replace any same-named ones already in the
        // result.
        if (resultCode == Activity.RESULT_OK) data?.extras?.let { resultIntent.putExtras(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reflection)
        pager?.adapter = SingleStepPagerAdapter()

        if (lastNonConfigurationInstance == null) {
            viewModel.saveReflection(reflection)
        }
        // Copies the day into the result so every return carries it.
        resultIntent.putExtra("extra_day", intent.getStringExtra("extra_day"))    }

    private inner class SingleStepPagerAdapter: FragmentStatePagerAdapter(supportFragmentManager) {

        /**
         * Zero when the survey is disabled or has no steps.
         */
        private val surveyCount get() = if(surveyEnabled) surveyReflection?.stepsOf?.size ?: 0 else 0
        private val stepCount get() = steps?.size ?: 0

        // Reflection steps come first, followed by the survey pages when the survey is enabled
        override fun getCount(): Int {
            // With 3 sub-steps and 2 survey steps, count is 5 and positions 3 and 4 show survey
            // steps 0 and 1.
            return stepCount + surveyCount
        }

        override fun getItem(position: Int): Fragment {
            if(position < stepCount) {
                val step = steps?.get(position)?.asJsonObject
                // The header comes from the first top-level step's title, and the title and
                // placeholder from the step's child; the step's answerOf value is passed along
                // with the flags position != 0 and position == count - 1.
                return EditTextReflectionFactory.newInstance(step.id,
                    reflection.stepsOf?.get(0)?.asJsonObject.getTitle(),
                    step?.childOf?.getTitle(),
                    step?.childOf?.placeholderOf,
                    step?.answerOf, 2, position != 0, position == count - 1)
            } else {
                val step = surveyReflection.stepsOf?.get(position - stepCount)?.asJsonObject
                if(step != null) {
                    // Survey pages use the overall position for their flags, so the first survey
                    // page has position > 0 whenever edit-text pages precede it, while its index
                    // is position - stepCount.
                    when(step.type) {
                        "text_input" -> {
                            return QuestionsReflectionFactory.create(position - stepCount,
                                position == count - 1,
                                position > 0, surveyEnabled)
                        }
                        "multi_select" -> {
                            return MultiSelectReflectionFactory.newInstance(position - stepCount,
                                position == count - 1,
                                position > 0, surveyEnabled)
                        }
                        "select" -> {
                            return SelectReflectionFactory.create(position - stepCount, position == count - 1,
                                position > 0, surveyEnabled)
                        }
                        "audio" -> {
                            return AudioReflectionFactory.newInstance(position - stepCount, position == count - 1,
                                position > 0, surveyEnabled)
                        }
                    }
                }
            }
            // Reached when the survey step is missing or has an unhandled type.
            throw RuntimeException()
        }
    }
}
