/*
 * Supplies the shared connections screen with the followers view model, scoped to the host
 * activity.
 */
package com.zenrivel.mobile.ui.social_network.connections

import androidx.lifecycle.ViewModelProvider
import com.zenrivel.mobile.ui.community2.UserFollowersViewModel
import com.zenrivel.mobile.ui.community2.FollowViewModel

class FollowersFragment : BaseConnectionsFragment() {
    /**
     * This is null while the fragment is detached; otherwise every read returns the same
     * activity-scoped instance.
     */
    override val connectionsViewModel: FollowViewModel? get() {
        return activity?.let {
            ViewModelProvider(it).get(UserFollowersViewModel::class.java)
        }
    }
}
