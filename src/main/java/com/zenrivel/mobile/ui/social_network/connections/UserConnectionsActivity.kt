/*
 * Hosts a user's followers, following and, when the profile allows, pending requests as tabs, each
 * backed by its own fragment and view model. The four view models come from one activity-scoped
 * provider and are initialized in onCreate before the layout is set. Each emission of the user
 * LiveData rebuilds the tabs. Selecting a tab creates its fragment only when none with that tag is
 * already in the fragment manager, and it refreshes the matching view model first.
 */
package com.zenrivel.mobile.ui.social_network.connections

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.community2.PIUserViewModel
import com.zenrivel.mobile.ui.community2.UserFollowersViewModel
import com.zenrivel.mobile.ui.community2.UserFollowingViewModel
import com.zenrivel.mobile.ui.community2.UserPendingViewModel
import com.zenrivel.mobile.ui.social_network.BaseSocialActivity

class UserConnectionsActivity : BaseSocialActivity<UserFollowingViewModel>(), TabLayout.OnTabSelectedListener {

    private companion object {
        const val USER_FOLLOWERS_TAG = "followers"
        const val USER_FOLLOWING_TAG = "following"
        const val USER_PENDING_TAG = "pending"
    }

    private val toolbar by lazy {
        findViewById<Toolbar?>(R.id.toolbar)
    }

    private val tabs by lazy {
        findViewById<TabLayout?>(R.id.tabs)
    }

    /**
     * Every getter below asks this provider, which returns the same instance per class for this
     * activity, so the following model here is the one the base class sees.
     */
    private val viewModelProvider by lazy {
        ViewModelProvider(this)
    }
    private val userViewModel: PIUserViewModel
        get() = viewModelProvider.get(PIUserViewModel::class.java)
    private val followersViewModel: UserFollowersViewModel
        get() = viewModelProvider.get(UserFollowersViewModel::class.java)
    private val followingViewModel: UserFollowingViewModel
        get() = viewModelProvider.get(UserFollowingViewModel::class.java)
    private val pendingViewModel: UserPendingViewModel
        get() = viewModelProvider.get(UserPendingViewModel::class.java)


    override val viewModel: UserFollowingViewModel
        get() = followingViewModel

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    /**
     * The tab's tag string doubles as the fragment-manager tag, so a tab with no tag, or one whose
     * fragment is already found, causes no transaction and no refresh.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        val tag = tab?.tag?.toString()
        val currentFragment = tag?.let { supportFragmentManager.findFragmentByTag(it) }

        if (tag != null && currentFragment == null) {
            val transaction = supportFragmentManager.beginTransaction()
            // An unknown tag throws here, before any refresh or replace takes place.
            val next = when (tag) {
                USER_FOLLOWERS_TAG -> FollowersFragment()
                USER_FOLLOWING_TAG -> FollowingFragment()
                USER_PENDING_TAG -> ConnectionRequestsFragment()
                else -> throw RuntimeException()
            }

            // Only the view model of the tab being opened is reloaded, and switching back to a tab
            // whose fragment is still found skips this step.
            when (tag) {
                USER_FOLLOWERS_TAG -> followersViewModel.refresh()
                USER_FOLLOWING_TAG -> followingViewModel.refresh()
                USER_PENDING_TAG -> pendingViewModel.refresh()
            }

            tag?.let {
                transaction.replace(R.id.connection_container, next, it)
            }
            transaction.commit()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        followingViewModel.initialize(this)
        pendingViewModel.initialize(this)
        followersViewModel.initialize(this)
        userViewModel.initialize(this)

        setContentView(R.layout.activity_user_connections)
        toolbar?.setNavigationOnClickListener { finish() }

        // Rebuild the tabs whenever the user changes.
        userViewModel.getPost().observe(this, Observer { user ->
            tabs?.removeAllTabs()
            // Registered before any tab is added, because TabLayout selects the first tab added to
            // an empty layout, which routes the followers tab through onTabSelected and loads its
            // fragment.
            tabs?.addOnTabSelectedListener(this)
            tabs?.let { tabLayout ->
                tabLayout.newTab().apply {
                    setText(R.string.community_connection_followers)
                    tag = UserConnectionsActivity.USER_FOLLOWERS_TAG
                }.also {
                    tabLayout.addTab(it)
                }
                tabLayout.newTab().apply {
                    setText(R.string.community_connection_following)
                    tag = UserConnectionsActivity.USER_FOLLOWING_TAG
                }.also {
                    tabLayout.addTab(it)
                }

                // The requests tab comes third and appears only when the helper accepts the user's
                // profile.
                if (PostUtils.showsConnectionRequests(PostUtils.profileOf(user))) {
                    tabLayout.newTab().apply {
                        setText(R.string.community_connection_requests)
                        tag = UserConnectionsActivity.USER_PENDING_TAG
                    }.also {
                        tabLayout.addTab(it)
                    }
                }
            }
        })
    }

    override fun onDeleteItem(tag: String, itemId: String) {
    }
}
