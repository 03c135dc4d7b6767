/*
 * Launches a boost from the recommended card by starting two activities in one call: a profile
 * screen on the matching tab, then the boost screen for the label and date. Because
 * startActivities puts the last intent on top, the profile screen sits beneath the boost on the
 * back stack.
 */
package com.zenrivel.mobile.ui.catchup

import android.view.View
import com.zenrivel.mobile.ui.buster.createSaboteurBusterIntent
import com.zenrivel.mobile.ui.profile.getProfileIntent
import com.zenrivel.mobile.ui.sage.getShowSagePowerIntent

internal class RecommendedBoostClickListener(private val label: String,
                                             private val date: String,
                                             private val fragment: RecommendedCatchupFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // A detached fragment has no activity to start from, so the tap is ignored.
        val activity = fragment.activity ?: return
        // The saboteur buster boost opens the saboteurs tab, every other boost the sage tab
        val intents = if (label != "saboteur_buster") {
            arrayOf(activity.getProfileIntent("tab_sage"), activity.getShowSagePowerIntent(label, date))
        }
        else {
            arrayOf(activity.getProfileIntent("tab_saboteurs"), activity.createSaboteurBusterIntent(date))
        }
        activity.startActivities(intents)
    }
}
