/*
 * Shows the day's challenges as swipeable cards in a ViewPager, with a row of indicator dots below
 * it. The inner adapter does three jobs: it supplies the pages, it observes the day LiveData from
 * the activity-scoped DayViewModel, and it listens for page changes. Each DAY state replaces the
 * challenge array and rebuilds the dots. It may then jump to a coach challenge page and re-mark
 * the selected dot, while swipes move the dot through onPageSelected. The adapter is attached to
 * the pager before it starts observing, so the first state already has a pager to notify and move.
 */
package com.zenrivel.mobile.ui.challenges

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonArray
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.mediacard.MediaCardFragment
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import com.zenrivel.mobile.ui.viewmodel.DayViewModel

class ChallengesFragment : UIFragment() {

    /**
     * Date the pages were last built for; kept on the fragment and compared in onChanged to decide
     * whether every page must be recreated for a new day.
     */
    private var currentDate: String? = null
    private val viewPager: ViewPager? by ViewHolder(R.id.pager)
    private val cardPagerIndicator: LinearLayout? by ViewHolder(R.id.pager_indicator)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_challenges, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = ChallengesPagerAdapter()
        viewPager?.pageMargin = 20
        viewPager?.adapter = adapter
        viewPager?.addOnPageChangeListener(adapter)
        // Until the first DAY state arrives, dayChallenges is null and the pager shows no pages.
        getDayViewModel()?.getLiveDay()?.observe(lifecycleOwner, adapter)
    }

    /**
     * Both view models are scoped to the activity, so sibling fragments see the same day.
     * DashboardViewModel2 is passed as the factory that creates DayViewModel. Returns null once
     * the fragment is detached, and then nothing is observed.
     */
    private fun getDayViewModel(): DayViewModel? {
        val activity = activity ?: return null
        val viewModel2 = ViewModelProviders.of(activity).get(DashboardViewModel2::class.java)
        return ViewModelProviders.of(activity, viewModel2).get(DayViewModel::class.java)
    }

    private inner class ChallengesPagerAdapter
        : FragmentStatePagerAdapter(childFragmentManager),
        Observer<DailyFocusState>,
        ViewPager.OnPageChangeListener {

        // date and dayId are set only in onChanged. getItem reads them, but it is not reached
        // earlier because count stays 0 while dayChallenges is null.
        private lateinit var date: String
        private lateinit var dayId: String
        private var dayChallenges: JsonArray? = null

        override fun getCount(): Int {
            return dayChallenges?.size() ?: 0
        }

        override fun onChanged(dailyFocusState: DailyFocusState?) {
            if (dailyFocusState?.uiState == DailyFocusState.UiState.DAY) {
                val day = dailyFocusState.data
                // A day without a date throws, while a missing dayId falls back to an empty
                // string.
                date = PostUtils.getDate(day) ?: throw RuntimeException()
                dayId = PostUtils.getDayId(day) ?: ""
                // The old size is read before the array is replaced, so a change such as 3 to 2
                // challenges triggers notifyDataSetChanged. A same-size update for the same date
                // does not.
                val previousCount = count
                dayChallenges = PostUtils.getChallenges(day) ?: JsonArray()
                if (count != previousCount) {
                    notifyDataSetChanged()
                }

                // Dots are rebuilt on every DAY state so their number always equals the page
                // count.
                cardPagerIndicator?.removeAllViews()
                val layoutInflater = LayoutInflater.from(context)
                for (i in 0 until count) {
                    cardPagerIndicator?.addView(
                        layoutInflater.inflate(
                            R.layout.page_indicator,
                            cardPagerIndicator,
                            false
                        )
                    )
                }
                // Coach challenge actions open pages 0, 1 or 2 respectively; other actions keep
                // the current page.
                when (dailyFocusState.action) {
                    DailyFocusState.Action.SHOW_1ST_COACH_CHALLENGE -> {
                        viewPager?.currentItem = 0
                    }
                    DailyFocusState.Action.SHOW_2ND_COACH_CHALLENGE -> {
                        viewPager?.currentItem = 1
                    }
                    DailyFocusState.Action.SHOW_3RD_COACH_CHALLENGE -> {
                        viewPager?.currentItem = 2
                    }
                    else -> {}
                }
                // The freshly inflated dots all start unselected, and currentItem may not have
                // changed, so the selected dot is marked here directly.
                onPageSelected(viewPager?.currentItem ?: 0)
                // Pages are rebuilt when the count changes (above) or the day changes. Since getItemPosition returns
                // POSITION_NONE, notifyDataSetChanged drops every page and getItem recreates it
                // with the new date and dayId.
                if (currentDate != date) {
                    currentDate = date
                    notifyDataSetChanged()
                }
            }
        }

        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }

        // Each page is a MediaCardFragment for the challenge at that position, built with the
        // current date and dayId.
        override fun getItem(position: Int): Fragment {
            val focusMessage = dayChallenges?.get(position)?.asJsonObject
            return MediaCardFragment.create(2, date, dayId, focusMessage, position)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        // Called both by the pager and directly from onChanged. getChildAt returns null for
        // positions without a dot, so those are skipped.
        override fun onPageSelected(position: Int) {
            for (i in 0 until count) {
                cardPagerIndicator?.getChildAt(i)?.isSelected = position == i
            }
        }
    }
}
