/*
 * Base for social fragments whose refresh also reloads the activity-scoped GroupFeedFragment view
 * model, so feed data observed elsewhere in the activity is fetched again.
 */
package com.zenrivel.mobile.ui.social_network.feed2

import androidx.lifecycle.ViewModelProvider
import com.zenrivel.mobile.ui.community2.CommunityActionController
import com.zenrivel.mobile.ui.community2.GroupFeedFragment
import com.zenrivel.mobile.ui.social_network.feed.BaseSocialFragment

abstract class ViewModelBindingFragment<T : CommunityActionController> :
    BaseSocialFragment<T>() {

    private val viewModel: GroupFeedFragment?
        get() = activity?.let {
            ViewModelProvider(it).get(GroupFeedFragment::class.java)
        }


    override fun refresh() {
        super.refresh()

        // Skipped when the fragment is detached from its activity.
        viewModel?.refresh()
    }
}
