/*
 * Builds one day's screen from three containers: daily focus card, reflection and challenges, each
 * filled with a child fragment whose tag includes the date. renderState handles DAY states. It
 * works out when reflection opens (the day's midnight plus the user's reflection time) and sets
 * container visibility. It then adds any child fragments missing for that date and scrolls for
 * focus or coach challenge actions. The ticker observer from onViewCreated re-checks reflection
 * visibility as time passes, using the fields renderState last stored. user is created in onAttach
 * and read in renderState.
 */
package com.zenrivel.mobile.ui.dailyfocus

import com.zenrivel.mobile.repository.isCompleted
import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.challenges.ChallengesFragment
import com.zenrivel.mobile.ui.day.BaseDayFragment
import com.zenrivel.mobile.ui.mediacard.MediaCardFragment
import com.zenrivel.mobile.ui.reflection.DailyReflectionFragment
import com.zenrivel.mobile.ui.reflection.EndOfWeekFragment
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import com.zenrivel.mobile.util.parseTime
import java.text.SimpleDateFormat
import java.util.Locale

class DailyFocusFragment : BaseDayFragment() {

    private val reflectionContainer: View? by ViewHolder(R.id.reflection_container)
    private val challengesContainer: View? by ViewHolder(R.id.challenges_container)
    private val focusContainer: View? by ViewHolder(R.id.daily_focus_container)
    private lateinit var user: UserPreferences
    /**
     * Moment reflection opens, not the day's start: local midnight of the date plus the user's
     * reflection time. Stays -1 until a dated day is parsed.
     */
    private var dayStartMillis = -1L
    /**
     * Midnight plus 24 hours. While it is still -1, any current time is later, so a day without a
     * parseable date counts as past.
     */
    private var dayEndMillis = -1L
    private var isDayComplete = false
    private var isPastDay = false

        companion object {
        /**
         * Parses yyyy-MM-dd in the default time zone, so day boundaries fall at local midnight.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = getViewModel()
        // On each tick, past days always show reflection. For the current day, once dayStartMillis
        // is set and the reflection is completed, the tick time decides. Otherwise the visibility
        // renderState chose is left alone.
        viewModel?.getTicker()?.observe(lifecycleOwner, object : Observer<Long> {
            override fun onChanged(time: Long) {
                if (isPastDay) {
                    reflectionContainer?.visibility = View.VISIBLE
                } else {
                    if (dayStartMillis > 0 && isDayComplete) {
                        if (time > dayStartMillis) {
                            reflectionContainer?.visibility = View.VISIBLE
                        } else {
                            reflectionContainer?.visibility = View.GONE
                        }
                    }
                }
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        user = UserPreferences(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_daily_focus, container, false)
    }

    override fun renderState(state: DailyFocusState?) {
        super.renderState(state)
        if (state?.uiState == DailyFocusState.UiState.DAY) {
            val day = state.data
            if (day != null) {
                val date = PostUtils.getDate(day)
                if (date != null) {
                    // DateFormat.parse throws on text it cannot parse rather than returning null.
                    val parsedDate = dateFormat.parse(date)
                    if (parsedDate != null) {
                        val millis = parsedDate.time
                        // Example: if parseTime yields 20 hours for the reflection time,
                        // reflection opens 72,000,000 ms after midnight.
                        dayStartMillis = millis + user.reflectionTime.parseTime()
                        dayEndMillis = millis + DateUtils.DAY_IN_MILLIS
                    }
                }
            }
            // Past means the whole date has ended, e.g. once now exceeds midnight + 86,400,000 ms.
            isPastDay = System.currentTimeMillis() > dayEndMillis

            val reflectionStatements = day?. let { PostUtils.getReflectionStatement(day) }
            // A day without a reflection statement counts as not completed.
            isDayComplete = reflectionStatements?. let {reflectionStatements.isCompleted()} ?: false
            val dayType = PostUtils.getType(day)
            // Same rule as the ticker, applied at once so the view is right before the next tick.
            if
                ((isDayComplete && System.currentTimeMillis() > dayStartMillis) || isPastDay) {
                reflectionContainer?.visibility = View.VISIBLE
            } else {
                reflectionContainer?.visibility = View.GONE
            }
            val challenges = PostUtils.getChallenges(day)
            // Challenges need at least one entry, a completed or past day, and a type other than
            // "pause_day".
            challengesContainer?.visibility = if ((challenges?.size() ?: 0) > 0 && (isDayComplete || isPastDay) && dayType != "pause_day") {
                View.VISIBLE
            } else {
                View.GONE
            }

            val fragmentManager = childFragmentManager
            val transaction = fragmentManager.beginTransaction()
            // Because tags carry the date, a new day finds no fragment with its tag. replace then
            // swaps out the previous day's fragment in that container, while repeated states for
            // the same date keep the existing ones. A missing date or dayId throws while building
            // the focus card.
            transaction
                .addFragmentIfAbsent(
                    R.id.reflection_container,
                    if (dayType == "end_of_week") EndOfWeekFragment() else DailyReflectionFragment(),
                    "reflection_fragment_tag" + PostUtils.getDate(day)
                )
                .addFragmentIfAbsent(
                    R.id.daily_focus_container,
                    MediaCardFragment.create(1,
                            PostUtils.getDate(day) ?: throw RuntimeException(),
                            PostUtils.getDayId(day) ?: throw RuntimeException(),
                            PostUtils.getReflectionStatement(day)
                        ),
                    "daily_focus_fragment_tag" + PostUtils.getDate(day)
                )
                .addFragmentIfAbsent(
                    R.id.challenges_container,
                    ChallengesFragment(),
                    "challenges_fragment_tag" + PostUtils.getDate(day)
                )
            // Commits only if some container was replaced, so repeated states for the same date do
            // nothing here.
            if (!transaction.isEmpty) {
                transaction.commit()
            }

            // For coach challenge actions this only brings the challenges container into view;
            // ChallengesFragment chooses the page from the same action.
            when (state.action) {
                DailyFocusState.Action.SHOW_1ST_COACH_CHALLENGE,
                DailyFocusState.Action.SHOW_2ND_COACH_CHALLENGE,
                DailyFocusState.Action.SHOW_3RD_COACH_CHALLENGE -> {
                    scrollToChallenges()
                }

                DailyFocusState.Action.SHOW_DAILY_FOCUS-> {
                    scrollToFocus()
                }

                else-> {}
            }
        }
    }

    private fun scrollToChallenges() {
        scrollTo(challengesContainer)
    }

    private fun scrollToFocus() {
        scrollTo(focusContainer)
    }

    /**
     * Looks the tag up among fragments already added to childFragmentManager and queues a replace
     * only when none is found.
     */
    private fun FragmentTransaction. addFragmentIfAbsent( containerViewId : Int,
                                        fragment : Fragment,
                                        tag : String) : FragmentTransaction {
        val fragmentManager = childFragmentManager
        if (fragmentManager.findFragmentByTag(tag) == null)
            replace(containerViewId, fragment, tag)
        return this
    }

    /**
     * A top of 0 is treated as not laid out yet. A target that really sits at 0 therefore waits
     * one layout pass and then scrolls to 0. The listener removes itself, so it scrolls only once.
     */
    private fun scrollTo(target: View?) {
        val top = target?.top ?: 0
        if (top > 0) {
            scrollableContent?.smoothScrollTo(0, top)
        } else {
            // Target not laid out yet: scroll once the next layout pass is done
            scrollableContent?.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        scrollableContent?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        scrollableContent?.smoothScrollTo(0, target?.top ?: 0)
                    }
                }
            )
        }
    }
}
