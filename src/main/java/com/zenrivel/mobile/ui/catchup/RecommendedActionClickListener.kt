/*
 * Routes a tap on the recommended card's uncompleted-day item: a message with a follow-up goes to
 * the day model's openReflection with the host activity, otherwise its date string goes to
 * selectDay.
 */
package com.zenrivel.mobile.ui.catchup

import com.zenrivel.mobile.repository.followUp
import android.view.View
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils

internal class RecommendedActionClickListener(private val message: JsonObject,
                                              private val fragment: RecommendedCatchupFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val followUp = message.followUp
        if (followUp != null) {
            RecommendedCatchupFragment.presenterOf(fragment)?.openReflection(fragment.activity, followUp, 5)
        }
        else {
            // If the message has neither a follow-up nor a date, the tap does nothing.
            val dateString = PostUtils.getDateString(message)
            if (dateString != null) {
                RecommendedCatchupFragment.presenterOf(fragment)?.selectDay(dateString)
            }
        }
    }
}
