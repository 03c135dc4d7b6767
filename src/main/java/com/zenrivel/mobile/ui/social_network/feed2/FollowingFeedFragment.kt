/*
 * Shows the Following feed in the shared nested-feed layout; its controller is the activity-scoped
 * UserFollowFragment from ViewModelProvider, the same instance CommunityHomeFragment refreshes on
 * tab selection, and is null with no activity.
 */
package com.zenrivel.mobile.ui.social_network.feed2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.community2.UserFollowFragment

class FollowingFeedFragment : ViewModelBindingFragment<UserFollowFragment>()
{

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        return inflater.inflate(R.layout.fragment_nested_feed,container,false);
    }

    override val controller: UserFollowFragment? get() {
        return activity?.let {ViewModelProvider(it).get(UserFollowFragment::class.java)}
    }



}
