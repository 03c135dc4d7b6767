/*
 * Renders the required catch-up card: a header and a single uncompleted-day link drawn from the
 * post before the current one in the daily focus state. The link shows the month and day of the
 * first uncompleted media item and hands taps to RequiredActionClickListener. When there is no
 * such item, the link is hidden.
 */
package com.zenrivel.mobile.ui.catchup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.day.BaseDayFragment
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import com.zenrivel.mobile.ui.viewmodel.DayViewModel
import com.zenrivel.mobile.ui.widget.CardHeaderView
import com.zenrivel.mobile.util.firstObject
import com.zenrivel.mobile.util.toMonthDay

class RequiredCatchupFragment: BaseDayFragment() {

    /**
     * Lets RequiredActionClickListener reach the inherited day view model through the fragment.
     */
    companion object {
        fun presenterOf(fragment: RequiredCatchupFragment): DayViewModel? {
            return fragment.getViewModel()
        }
    }

    private val headerView: CardHeaderView? by ViewHolder(R.id.header)
    private val uncompletedDayView: TextView? by ViewHolder(R.id.uncompleted_day)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let { context ->

            headerView?.setHeaderText(context.getString(R.string.required), ContextCompat.getColor(context, R.color.orange_color))


        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_catchup_required, container, false)
    }

    override fun renderState(state: DailyFocusState?) {
        super.renderState(state)

        // There is no early return here: a null state or post is passed straight into PostUtils,
        // and the link is hidden if no uncompleted media comes back.
        val previousPost = PostUtils.getPreviousPost(PostUtils.getPost(state?.data))
        val uncompletedMedia = PostUtils.getUncompletedMediaList(previousPost)?.firstObject
        if (uncompletedMedia != null) {
            // A missing date reaches the format string as null.
            val dateString = PostUtils.getDateString(uncompletedMedia)?.toMonthDay()
            uncompletedDayView?.text = context?.getString(R.string.uncompleted_day_format_string, dateString)
            uncompletedDayView?.setOnClickListener(RequiredActionClickListener(uncompletedMedia, this))
            uncompletedDayView?.visibility = View.VISIBLE
        }
        else {
            uncompletedDayView?.visibility = View.GONE
        }
    }
}
