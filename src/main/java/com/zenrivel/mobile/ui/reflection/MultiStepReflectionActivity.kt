/*
 * Runs a reflection, parsed from the "reflection" JSON extra, as ViewPager pages with one fragment
 * per top-level step, chosen by the step's type. ReflectionViewModel holds the reflection and the
 * edited values. Pages report through ReflectionCallbacks, and activity results delivered here are
 * forwarded to the view model too. Finishing returns the view model's extras intent plus the day,
 * with RESULT_OK on save and RESULT_CANCELED on skip.
 */
package com.zenrivel.mobile.ui.reflection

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
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.stepsOf
import com.zenrivel.mobile.repository.type
import com.zenrivel.mobile.ui.viewmodel.ReflectionViewModel

class MultiStepReflectionActivity : AppCompatActivity(), ReflectionCallbacks {

    /**
     * Looked up on each access; the provider returns the same instance for this activity,
     * including after rotation.
     */
    private val viewModel: ReflectionViewModel
        get() = ViewModelProviders.of(this)[ReflectionViewModel::class.java]

    /**
     * Parsed once, on first access.
     */
    private val reflection by lazy { PostUtils.gson.fromJson(intent.getStringExtra("reflection"), JsonObject::class.java) }
    /**
     * The top-level steps; their count is the page count.
     */
    private val reflectionList by lazy { reflection.stepsOf }
    private val pager: ViewPager? by lazy { findViewById<ViewPager?>(R.id.pager) }

    override val day: String?
        get() = intent.getStringExtra("extra_day")

    override fun saveAndNext(elementId: String?, elementValue: String?) {
        val intent = viewModel.buildExtrasIntent()
        intent.putExtra("extra_day", day)
        // The element pair is added only when both halves are present, while the view model's
        // extras and the day are sent either way.
        if (elementId != null && elementValue != null) intent.putExtra(elementId, elementValue)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun saveAndPrevious(elementId: String?, elementValue: String?) {
        // Stores the value in the view model, then moves the pager one page forward.
        if (elementId != null && elementValue != null) {
            viewModel.updateElementValue(elementId, elementValue)
        }
        pager?.let { it.setCurrentItem(it.currentItem + 1, true) }
    }

    override fun onComplete() {
        // Moves the pager one page back.
        pager?.let { it.setCurrentItem(it.currentItem - 1, true) }
    }

    override fun onSkip() {
        val intent = viewModel.buildExtrasIntent()
        intent.putExtra("extra_day", day)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets the view model apply results delivered to this activity.
        viewModel.applyActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reflection)

        // The view model outlives configuration changes, so the reflection is saved only into a new
        // one, not again on rotation.
        if (lastNonConfigurationInstance == null) {
            viewModel.saveReflection(reflection)
        }

        pager?.adapter = MultiStepPagerAdapter()
    }

    private inner class MultiStepPagerAdapter: FragmentStatePagerAdapter(supportFragmentManager) {

        override fun getCount(): Int {
            // No steps means an empty pager.
            return reflectionList?.size ?: 0
        }

        override fun getItem(position: Int): Fragment {
            // Each page gets its index, whether it is the last (position == count - 1), whether a
            // page precedes it (position > 0), and false; with three steps, page 2 gets true and
            // true.
            val reflectionStep = reflectionList?.get(position)?.asJsonObject
            if(reflectionStep != null) {
                when(reflectionStep.type) {
                    "text_input" -> {
                        return QuestionsReflectionFactory.create(position, position == count - 1,
                            position > 0, false)
                    }
                    "multi_select" -> {
                        return MultiSelectReflectionFactory.newInstance(position, position == count - 1,
                            position > 0, false)
                    }
                    "select" -> {
                        return SelectReflectionFactory.create(position, position == count - 1,
                            position > 0, false)
                    }
                    "audio" -> {
                        return AudioReflectionFactory.newInstance(position, position == count - 1,
                            position > 0, false)
                    }
                }
            }
            // Reached when the step is missing or its type is none of the four handled.
            throw RuntimeException()
        }
    }
}
