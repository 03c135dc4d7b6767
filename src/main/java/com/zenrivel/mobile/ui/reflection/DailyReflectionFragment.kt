/*
 * Shows one day's reflection card: a header with a countdown, the day's questions as tappable
 * rows, and a submit button that opens the reflection flow. Two LiveData streams from the
 * activity-scoped DayViewModel drive it. DayObserver rebuilds the card from each DAY state and
 * stores completed, dayStart and dayEnd. On every tick, the ticker observer reads those three
 * fields to show completed, the time remaining or expired. Until a DAY state has set them, ticks
 * change nothing, because completed is null and the bounds are -1.
 */
package com.zenrivel.mobile.ui.reflection

import com.zenrivel.mobile.repository.getChildren
import com.zenrivel.mobile.repository.isCompleted
import com.zenrivel.mobile.repository.placeholderOf
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import com.zenrivel.mobile.ui.viewmodel.DayViewModel
import com.zenrivel.mobile.ui.viewmodel.ViewModelFactory
import com.zenrivel.mobile.ui.widget.CardHeaderView
import com.zenrivel.mobile.ui.widget.QuestionView
import com.zenrivel.mobile.util.parseTime
import java.text.SimpleDateFormat
import java.util.Locale

class DailyReflectionFragment : UIFragment() {

    private val headerView by ViewHolder<CardHeaderView>(R.id.header)
    private val questionsView by ViewHolder<LinearLayout>(R.id.question_container)
    private val submitButton by ViewHolder<TextView>(R.id.submit)

    /**
     * Created in onAttach, so it is ready before the DayObserver registered in onViewCreated reads
     * reflectionTime.
     */
    private lateinit var user: UserPreferences

    override fun onAttach(context: Context) {
        super.onAttach(context)
        user = UserPreferences(context)
    }

    /**
     * Null until a DAY state with day content arrives; the ticker only acts on true or false, so
     * null leaves the header untouched.
     */
    private var completed: Boolean? = null
    /**
     * Window bounds in epoch milliseconds, -1 until a date parses; the ticker needs both to be
     * positive before it shows a countdown or expiry.
     */
    private var dayStart: Long = -1L
    private var dayEnd: Long = -1L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_daily_reflection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        headerView?.setHeaderText(getString(R.string.daily_reflection), ContextCompat.getColor(headerView!!.context, R.color.orange_color))

        // Both observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and are registered again for each new view.
        getViewModel()?.getLiveDay()?.observe(viewLifecycleOwner, DayObserver())
        getViewModel()?.getTicker()?.observe(viewLifecycleOwner, Observer {
            if (completed == true) {
                headerView?.showCompleted()
            } else if (completed == false && dayStart > 0 && dayEnd > 0) {
                // Inside the window the header gets the milliseconds left; for example, a tick
                // 1,000 ms before dayEnd shows 1,000. Before dayStart nothing changes, and after
                // dayEnd the card shows expired.
                if (dayStart <= it && dayEnd >= it) {
                    headerView?.setRemaining(dayEnd - it)
                } else if (it > dayEnd) {
                    headerView?.showExpired()
                }
            }
        })
    }

    // The factory is itself obtained as an activity-scoped view model.
    private fun getViewModel() = activity?.let {
        ViewModelProviders.of(it, ViewModelProviders.of(it).get(ViewModelFactory::class.java)).get(DayViewModel::class.java)
    }

    private inner class DayObserver: Observer<DailyFocusState> {
        override fun onChanged(state: DailyFocusState) {
            // Loading, error and other states return early, so the card keeps showing the last day
            // it built.
            if (state.uiState != DailyFocusState.UiState.DAY) {
                return
            }
            val day = state.data
            val date = day?.let { PostUtils.getDate(it) }
            val content = PostUtils.getDayContent(day)

            if (date != null && content != null) {
                // The listener captures this state's date and content and replaces any listener
                // set by an earlier state.
                submitButton?.setOnClickListener {
                    activity?.also { activity ->
                        SingleStepReflectionLauncher.start(activity, date, content, true, 2)
                    }
                }

                // Nothing here makes the button visible again, so once a completed day hides it,
                // it stays hidden for the life of this view.
                if (content.isCompleted()) {
                    headerView?.showCompleted()
                    submitButton?.visibility = View.GONE
                }
            }

            // With a parsed midnight T, dayEnd becomes T + 86,400,000, the next midnight, while
            // dayStart moves past T by the reflection time. A null date leaves the previous bounds
            // in place.
            if (date != null) {
                // SimpleDateFormat reads the text as midnight in the device's default time zone
                // and throws ParseException on text it cannot parse.
                val parsed = dateFormat.parse(date)
                if (parsed != null) {
                    // The window opens at the day's start, offset by the parsed time of the user's
                    // reflection time.
                    dayStart = parsed.time + user.reflectionTime.parseTime()
                    // one day in milliseconds
                    dayEnd = parsed.time + 86400000L
                }
            }

            // Clearing first makes repeated DAY states replace the question rows rather than add
            // to them.
            questionsView?.removeAllViews()
            val dayContent = PostUtils.getDayContent(day)
            if (dayContent != null) {
                // Set only when day content exists; otherwise the ticker keeps using the previous
                // value.
                completed = dayContent.isCompleted()

                // Each element of each step becomes one QuestionView row, in step order and then
                // element order.
                dayContent.getChildren()?.forEach { step ->
                    PostUtils.getElements(step.asJsonObject)?.forEach { element ->
                        val question = element.asJsonObject
                        if (question != null && questionsView != null) {
                            val view = layoutInflater.inflate(R.layout.widget_question, questionsView, false) as QuestionView
                            // The first callback opens the same reflection flow as the submit
                            // button. The second opens editing for this one answer, passing the
                            // question's id, the step's text, the question text, its placeholder
                            // and the current answer.
                            view.bind(
                                question,
                                {
                                    if (date != null) {
                                        activity?.let { SingleStepReflectionLauncher.start(it, date, dayContent, true, 2) }
                                    }
                                },
                                {
                                    if (date != null) {
                                        activity?.let {
                                            it.startEditAnswer(
                                                PostUtils.getId(question),
                                                date,
                                                PostUtils.getText(step.asJsonObject),
                                                PostUtils.getText(PostUtils.getQuestion(question)),
                                                PostUtils.getQuestion(question).placeholderOf,
                                                PostUtils.getAnswer(question),
                                                3)
                                        }
                                    }
                                }
                            )
                            questionsView?.addView(view)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Kept in the companion object, so every instance of this fragment shares the same
         * formatter.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }
}
