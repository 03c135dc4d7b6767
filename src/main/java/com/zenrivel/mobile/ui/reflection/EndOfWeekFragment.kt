/*
 * Shows the weekly reflection card for the day held by the activity-shared day view model. Once
 * the view exists, it observes that model's live day. Only a DAY ui state whose data contains a
 * weekly reflection fills the header, description and button. Any other state renders nothing, so
 * the layout's own contents stay. The button's text and tap action both depend on whether the
 * reflection is completed: a completed one opens the goal worksheet, and an open one starts the
 * multi-step reflection activity for that day.
 */
package com.zenrivel.mobile.ui.reflection

import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.isCompleted
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.goal.startGoalWorksheet
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
import com.zenrivel.mobile.ui.viewmodel.DayViewModel
import com.zenrivel.mobile.ui.widget.CardHeaderView

class EndOfWeekFragment : UIFragment() {
    /**
     * Each of these views may resolve to null, and every use below goes through a null check, so a
     * missing view is simply skipped.
     */
    private val headerView by ViewHolder<CardHeaderView>(R.id.header)
    private val descriptionView by ViewHolder<TextView>(R.id.description)
    private val getStartedView by ViewHolder<TextView>(R.id.get_started)

    /**
     * Returns null once the fragment has no activity, and the observer setup is then skipped.
     * Because the model is scoped to the activity, each read returns the activity's existing
     * instance rather than a fresh one.
     */
    private val sharedViewModel: DayViewModel?
        get() {
            val activity = activity ?: return null
            // the activity's dashboard view model serves as the factory for the day view model
            return ViewModelProviders.of(
                activity,
                ViewModelProviders.of(activity).get(DashboardViewModel2::class.java)
            ).get(DayViewModel::class.java)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every emission rebinds all three views and replaces the click listener, so the card
        // follows the latest day.
        sharedViewModel?.let { viewModel ->
            viewModel.getLiveDay()?.observe(lifecycleOwner, Observer { state ->
                if (state?.uiState == DailyFocusState.UiState.DAY) {
                    state.data?.let { data ->
                        PostUtils.getWeeklyReflection(data)?.let { reflection ->
                            headerView?.let { header ->
                                header.setHeaderText(
                                    reflection.getTitle() ?: "",
                                    ContextCompat.getColor(header.context, R.color.orange_color)
                                )
                                // The completed badge is only added here, for a completed
                                // reflection.
                                if (reflection.isCompleted()) {
                                    header.showCompleted()
                                }
                            }

                            descriptionView?.let { description ->
                                description.text = when {
                                    // A completed reflection always gets the fixed completed text.
                                    // Otherwise the reflection's own description is used, or the
                                    // default string when it has none.
                                    reflection.isCompleted() -> getString(R.string.completed_weekly_reflection_description)
                                    else -> reflection.getDescription() ?: getString(R.string.default_weekly_reflection_description)
                                }
                            }

                            getStartedView?.let { getStarted ->
                                getStarted.text = getString(
                                    when {
                                        // The label matches the tap action below: the goal
                                        // worksheet label when completed, get started otherwise.
                                        reflection.isCompleted() -> R.string.goal_worksheet
                                        else -> R.string.get_started
                                    }
                                )
                            }

                            // The listener captures this emission's reflection and data, so a tap
                            // acts on the day that was shown when it was bound.
                            getStartedView?.setOnClickListener {
                                if (reflection.isCompleted()) {
                                    activity?.let {
                                        it.startGoalWorksheet()
                                    }
                                } else {
                                    // If no day string can be derived from the data, the tap does
                                    // nothing. The true flag marks this as the weekly reflection,
                                    // and the result comes back to the activity with request code
                                    // 2.
                                    PostUtils.getDayString(data)?.let { dayString ->
                                        activity?.startMultiStepReflectionActivity(
                                            dayString,
                                            reflection,
                                            true,
                                            2
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_reflection_end_of_week, container, false)
}
