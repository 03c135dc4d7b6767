/*
 * Locked day page. The header shows the locked title in orange. When the shared state is LOCKED,
 * the description and the action button are set from that day's data. The description depends on
 * whether the day's type is end_of_week, and the button opens the reflection for that day through
 * the view model.
 */
package com.zenrivel.mobile.ui.day

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import com.zenrivel.mobile.ui.widget.CardHeaderView

class LockedDayFragment : BaseDayFragment() {
    private val actionView by ViewHolder<TextView>(R.id.get_started)
    private val descriptionView by ViewHolder<TextView>(R.id.description)
    private val headerView by ViewHolder<CardHeaderView>(R.id.header)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        headerView?.apply {
            setHeaderText(getString(R.string.locked_title), ContextCompat.getColor(context, R.color.orange_color))
        }
    }

    override fun renderState(state: DailyFocusState?) {
        super.renderState(state)
        when (state?.uiState) {
            DailyFocusState.UiState.LOCKED -> {
                // Nothing changes when the LOCKED state has no data. The click listener is
                // replaced on each emission, so it opens the reflection for the latest day.
                state.data?.let { day ->
                    descriptionView?.text = if (PostUtils.getType(day) == "end_of_week") {
                        getString(R.string.complete_last_end_of_week)
                    } else {
                        getString(R.string.complete_last_unfinished)
                    }
                    actionView?.setOnClickListener { getViewModel()?.openReflection(activity, day, 5) }
                }
            }
            else -> {}
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_day_locked, container, false)
    }
}
