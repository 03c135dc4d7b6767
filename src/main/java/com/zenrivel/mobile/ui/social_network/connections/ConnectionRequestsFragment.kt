/*
 * Supplies the shared connections screen with the pending-users view model, scoped to the host
 * activity.
 */
package com.zenrivel.mobile.ui.social_network.connections

import androidx.lifecycle.ViewModelProvider
import com.zenrivel.mobile.ui.community2.UserPendingViewModel
import com.zenrivel.mobile.ui.community2.FollowViewModel

class ConnectionRequestsFragment : BaseConnectionsFragment() {
    /**
     * This is null while the fragment is detached; each read builds a new provider but returns the
     * same activity-scoped instance.
     */
    override val connectionsViewModel: FollowViewModel? get() {
        return activity?.let {
            ViewModelProvider(it).get(UserPendingViewModel::class.java)
        }
    }
}
