package com.zenrivel.mobile.ui.community2

import android.os.Bundle
import com.zenrivel.mobile.util.communityAction

class UserFollowFragment : CommunityActionController(false) {

    private val viewModel by lazy { UserFollowViewModel(this::dataProvider) }

    override fun onCommunityAction(extras: Bundle?) {
        super.onCommunityAction(extras)

        val action = extras?.communityAction
        // Only follow or unfollow actions reload; other actions get only the superclass handling
        // above.
        if (action == "community_action_follow_user" || action == "community_action_unfollow_user") {
            reload()
        }
    }

    override fun createLoader(): CommunityStateHolder = viewModel
}
