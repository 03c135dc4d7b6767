/*
 * Renders the recommended catch-up card from the daily focus state. It shows the current post's
 * message, then builds a boost button and an uncompleted-day link from the following post, hiding
 * each one when its data is missing. Taps on these go to RecommendedBoostClickListener and
 * RecommendedActionClickListener, which reach the view models through the companion accessors. The
 * brain button goes straight to the dashboard model. Every view is nullable and used with safe
 * calls, so an absent view is skipped rather than causing a failure.
 */
package com.zenrivel.mobile.ui.catchup

import com.zenrivel.mobile.repository.getMediaList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.day.BaseDayFragment
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
import com.zenrivel.mobile.ui.viewmodel.DayViewModel
import com.zenrivel.mobile.ui.widget.CardHeaderView
import com.zenrivel.mobile.util.firstObject
import com.zenrivel.mobile.util.toMonthDay

class RecommendedCatchupFragment: BaseDayFragment() {

    /**
     * Gives the click listeners access to the private obtainViewModel and to the inherited
     * getViewModel.
     */
    companion object {
        fun presenterOf(fragment: RecommendedCatchupFragment): DayViewModel? {
            return fragment.getViewModel()
        }

        fun viewModelOf(fragment: RecommendedCatchupFragment): DashboardViewModel2? {
            return fragment.obtainViewModel()
        }
    }

    private val headerView: CardHeaderView? by ViewHolder(R.id.header)
    private val messageView: TextView? by ViewHolder(R.id.message)
    private val boostPQBrainView: TextView? by ViewHolder(R.id.boost_pq_brain)
    private val visualizationView: TextView? by ViewHolder(R.id.visualization)
    private val uncompletedDayView: TextView? by ViewHolder(R.id.uncompleted_day)

    // Maps a boost key to its label resource, or null for an unknown key
    private fun boostLabelRes(label: String): Int? {
        return when (label) {
            "empathize" -> R.string.boost_empathize
            "activate" -> R.string.boost_activate
            "explore" -> R.string.boost_explore
            "saboteur_buster" -> R.string.boost_saboteur_buster
            "innovate" -> R.string.boost_innovate
            "navigate" -> R.string.boost_navigate
            else -> null
        }
    }

    /**
     * The model is scoped to the host activity, so it is shared with that activity's other
     * fragments; this returns null when the fragment is detached.
     */
    private fun obtainViewModel(): DashboardViewModel2? {
        return activity?.let {  ViewModelProviders.of(it).get(DashboardViewModel2::class.java) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let { context ->

            headerView?.setHeaderText(context.getString(R.string.recommended), ContextCompat.getColor(context, R.color.orange_color))
        }

        // The lookup happens at tap time, so a tap after detaching is skipped.
        boostPQBrainView?.setOnClickListener { viewModelOf(this)?.openRecommended() }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_catchup_recommended, container, false)
    }

    override fun renderState(state: DailyFocusState?) {
        super.renderState(state)
        // Without state data or a post, the method returns early and the views keep whatever they
        // showed last.
        val data = state?.data ?: return
        val post = PostUtils.getPost(data) ?: return
        messageView?.text = PostUtils.getMessageText(post)


        // Both the boost and the uncompleted day use only the first media item of the next post's
        // lists.
        val nextPost = PostUtils.getNextPost(post)
        val boostMedia = nextPost.getMediaList()?.firstObject
        val boosKey = PostUtils.getBoostKey(boostMedia)
        val boostDate = PostUtils.getDateString(boostMedia)

        // Example: a first media item keyed "explore" with a date shows the explore label and
        // launches that boost. An unknown key still shows a clickable button, but its text is not
        // changed.
        if (boosKey != null && boostDate != null) {
            boostLabelRes(boosKey)?.let { visualizationView?.setText(it) }
            visualizationView?.visibility = View.VISIBLE
            visualizationView?.setOnClickListener(RecommendedBoostClickListener(boosKey, boostDate, this))
        }
        else {
            visualizationView?.visibility = View.GONE
        }

        val uncompletedMedia = PostUtils.getUncompletedMediaList(nextPost)?.firstObject
        if (uncompletedMedia != null) {
            // A missing date is passed to the format string as null.
            val dateString = PostUtils.getDateString(uncompletedMedia)?.toMonthDay()
            uncompletedDayView?.text = context?.getString(R.string.uncompleted_day_format_string, dateString)
            uncompletedDayView?.setOnClickListener(RecommendedActionClickListener(uncompletedMedia, this))
            uncompletedDayView?.visibility = View.VISIBLE
        }
        else {
            uncompletedDayView?.visibility = View.GONE
        }

    }
}
