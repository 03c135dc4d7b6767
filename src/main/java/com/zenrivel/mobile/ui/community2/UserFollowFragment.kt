/*
 * Follow list controller that reloads when a user is followed or unfollowed.
 */
package com.zenrivel.mobile.ui.community2

import android.os.Bundle
import com.zenrivel.mobile.util.communityAction

class UserFollowFragment : CommunityActionController(false) {

    /**
     * Created on first access to delegate.
     */
    private val viewModel by lazy { FeedPresenter(this::dataProvider) }

    override fun handleCommunityBundle(extras: Bundle?) {
        // Base handling runs first, and the refresh follows only for the two user follow actions.
        super.handleCommunityBundle(extras)

        val action = extras?.communityAction
        if (action == "community_action_follow_user" || action == "community_action_unfollow_user") {
            refresh()
        }
    }

    override val delegate: CommunityStateHolder get() = viewModel
}
