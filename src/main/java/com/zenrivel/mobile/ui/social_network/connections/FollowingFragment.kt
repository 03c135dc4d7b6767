/*
 * Supplies the shared connections screen with the following view model, scoped to the host
 * activity.
 */
package com.zenrivel.mobile.ui.social_network.connections

import androidx.lifecycle.ViewModelProvider
import com.zenrivel.mobile.ui.community2.UserFollowingViewModel
import com.zenrivel.mobile.ui.community2.FollowViewModel

class FollowingFragment : BaseConnectionsFragment() {
    /**
     * This is null while the fragment is detached; otherwise every read returns the same
     * activity-scoped instance.
     */
    override val connectionsViewModel: FollowViewModel? get() {
        return activity?.let {
            ViewModelProvider(it).get(UserFollowingViewModel::class.java)
        }
    }
}
