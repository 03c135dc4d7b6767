/*
 * Shows a catch-up day with child fragments for required and recommended items, showing each
 * container only when the day's data has content for it. onViewCreated installs the child
 * fragments; renderState, given a DailyFocusState, toggles container visibility and sets the
 * description text from the catch-up post.
 */
package com.zenrivel.mobile.ui.catchup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.day.BaseDayFragment
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import com.zenrivel.mobile.util.isToday
import com.zenrivel.mobile.util.toWeekdayName

class CatchUpDayFragment : BaseDayFragment() {

    private val descriptionView: TextView? by ViewHolder(R.id.description)

    private val requiredView: View? by ViewHolder(R.id.required_fragment_container)

    private val recommendedView: View? by ViewHolder(R.id.recommended_fragment_container)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_catchup_day, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // replace removes whatever fragment already sits in each container, so a re-created view
        // does not stack duplicates.
        childFragmentManager.beginTransaction().apply {
            replace(R.id.required_fragment_container, RequiredCatchupFragment(), "required_tag")
            replace(R.id.recommended_fragment_container, RecommendedCatchupFragment(), "recommended_tag")
        }.commit()
    }

    override fun renderState(state: DailyFocusState?) {
        super.renderState(state)
        val post = state?.data?.let { PostUtils.getCatchUp(it) }
        val recommended = PostUtils.getRecommended(post)
        recommendedView?.visibility = if (recommended != null) View.VISIBLE else View.GONE
        val content = PostUtils.getRequired(post)
        val items = content?.let { PostUtils.getItems(it) }
        // Hidden both when there is no required content and when its item list is empty.
        requiredView?.visibility = if (items != null && items.size() > 0) View.VISIBLE else View.GONE
        descriptionView?.apply {
            // Only today's state names the catch-up weekday; if the catch-up post has no date the
            // generic text is used.
            if (state?.date?.isToday() == true) {
                PostUtils.getDate(PostUtils.getCatchUp(state?.data))?.let {
                    text = context?.getString(R.string.catch_up_day_description_today, it.toWeekdayName())
                } ?: setText(R.string.catch_up_day_description)
            } else {
                setText(R.string.catch_up_day_description)
            }
        }
    }

}
