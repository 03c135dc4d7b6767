/*
 * Hosts the day screen and swaps the single child in day_content_container to match the uiState of
 * the shared day LiveData. Each state maps to one tagged fragment. A child is created only when no
 * fragment with that tag is present, so repeated emissions of the same state keep the existing
 * child. onResume asks for a refresh when the last emitted day was today, and it calls
 * observeProvider on the coordinator every time.
 */
package com.zenrivel.mobile.ui.day

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.catchup.CatchUpDayFragment
import com.zenrivel.mobile.ui.dailyfocus.DailyFocusFragment
import com.zenrivel.mobile.ui.dailyfocus.DayLoadingFragment
import com.zenrivel.mobile.ui.main.AvatarToolbarFragment
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
import com.zenrivel.mobile.ui.viewmodel.DayViewModel
import com.zenrivel.mobile.util.isToday

class DayFragment : AvatarToolbarFragment() {

    /**
     * Computed on each access and null once detached. It is the same activity-scoped DayViewModel
     * that the children get through BaseDayFragment.
     */
    private val viewModel
        get() = activity?.let {
            ViewModelProviders.of(it, ViewModelProviders.of(it).get(DashboardViewModel2::class.java)).get(DayViewModel::class.java)
        }

    /**
     * True when the latest emitted day's date is today; a null state or date makes it false.
     */
    private var paused: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_day, container, false)
    }

    private fun addFragmentIfAbsent(fragment: Fragment, tag: String) {
        val fm = childFragmentManager
        // replace removes whichever child is showing. After a state change the old tag is no
        // longer found, so returning to that state builds a new instance.
        if (fm.findFragmentByTag(tag) == null) {
            fm.beginTransaction().apply {
                replace(R.id.day_content_container, fragment, tag)
            }.commit()
        }
    }

    override fun onResume() {
        super.onResume()
        if (paused) {
            viewModel?.refreshIfStale()
        }
        viewModel?.getCoordinator()?.observeProvider()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel?.getLiveDay()?.observe(lifecycleOwner) {
            paused = it?.date?.isToday() == true
            // A null state, or a state not listed here, leaves the current child in place.
            when (it?.uiState) {
                DailyFocusState.UiState.DAY -> {
                    if (PostUtils.getType(it.data) == "pause_day") {
                        addFragmentIfAbsent(CatchUpDayFragment(), "catch_up_day_tag")
                    } else {
                        addFragmentIfAbsent(DailyFocusFragment(), "daily_focus_tag")
                    }
                }
                DailyFocusState.UiState.LOADING -> addFragmentIfAbsent(DayLoadingFragment(), "loading_tag")
                DailyFocusState.UiState.LOCKED -> addFragmentIfAbsent(LockedDayFragmentFactory.create(), "locked_day_tag")
                DailyFocusState.UiState.SABOTEURS_SELECTION_REQUIRED -> addFragmentIfAbsent(SaboteursLockedFragment(), "saboteurs_locked_tag")
                DailyFocusState.UiState.PROGRAM_NOT_STARTED -> addFragmentIfAbsent(ProgramNotStartedFragment(), "program_not_started_tag")
                DailyFocusState.UiState.SUBSCRIPTION_REQUIRED -> addFragmentIfAbsent(KeepGrowingFragment(), "subscription_required")
                DailyFocusState.UiState.ERROR -> addFragmentIfAbsent(DayErrorFragment(), "error_tag")
                else -> {}
            }
        }
    }
}
