/*
 * Base for the day screens. It binds the focus title, date, scrolling body and header from each
 * subclass's layout, and draws every emission of the activity-scoped day LiveData into them.
 * onViewCreated makes the date open a calendar dialog, starts observing the day, and raises the
 * header while the content is scrolled. Subclasses override renderState and call super, which
 * keeps the title and date current, before drawing their own state.
 */
package com.zenrivel.mobile.ui.day

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.binding.setDate
import com.zenrivel.mobile.ui.calendar.CalendarDialogFragment
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
import com.zenrivel.mobile.ui.viewmodel.DayViewModel

abstract class BaseDayFragment : UIFragment() {
    protected val focusTitleView by ViewHolder<TextView>(R.id.daily_focus_title)
    protected val scrollableContent by ViewHolder<NestedScrollView>(R.id.scrollable_container)
    protected val dateView by ViewHolder<TextView>(R.id.date)
    protected val contentHeader by ViewHolder<View>(R.id.content_header)

    /**
     * Returns null when the fragment is detached. DayViewModel comes from the activity's provider,
     * with the DashboardViewModel2 instance as factory, so all fragments of one activity share the
     * same DayViewModel.
     */
    protected fun getViewModel() = activity?.let {
        ViewModelProviders.of(it, ViewModelProviders.of(it).get(DashboardViewModel2::class.java)).get(DayViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dateView?.setOnClickListener {
            // Uses an empty JsonObject until a coordinator has loaded, so the dialog still opens.
            val coordinator = getViewModel()?.getCoordinator()?.value ?: JsonObject()
            CalendarDialogFragment.newInstance(coordinator, getViewModel()?.getLiveDay()?.value?.date).show(childFragmentManager, "calendar_fragment_tag")
        }
        getViewModel()?.getLiveDay()?.observe(lifecycleOwner, dayObserver)
        // The header casts a 2dp shadow only while the content is scrolled away from the top, and
        // scrollY 0 removes it.
        scrollableContent?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY: Int, _, _ ->
            contentHeader?.elevation = if (scrollY > 0) resources.getDimension(R.dimen.elevation_2dp) else 0f
        })
    }

    private val dayObserver = Observer<DailyFocusState> { renderState(it) }

    protected open fun renderState(state: DailyFocusState?) {
        if (PostUtils.getType(state?.data) == "pause_day") {
            focusTitleView?.setText(R.string.catch_up_day)
        } else {
            focusTitleView?.text = PostUtils.getDayTitle(state?.data)
        }
        dateView?.apply { setDate(state?.date) }
    }
}
