package com.zenrivel.mobile.ui.social_network.feed2

import com.zenrivel.mobile.util.toJsonObjects
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.community2.CommunityBaseController
import com.zenrivel.mobile.ui.community2.CommunityTabViewModel2
import com.zenrivel.mobile.ui.community2.GroupFeedFragment
import com.zenrivel.mobile.ui.community2.UserFollowFragment
import com.zenrivel.mobile.ui.community2.UserPostsFragment
import com.zenrivel.mobile.ui.social_network.feed.BaseFeedFragment
import com.zenrivel.mobile.ui.widget.PIErrorView

/**
 * Hosts the groups panel plus one feed tab at a time, and builds the tabs once the first group
 * result arrives.
 */
class CommunityHomeFragment : BaseFeedFragment(), TabLayout.OnTabSelectedListener {

    companion object {
        /**
         * Each tab tag doubles as the child fragment tag, so onTabSelected can look a tab's
         * fragment up by tag. The groups tag is never a tab.
         */
        private val FRAGMENT_TAG_TRENDING = "trending_tag"
        private val FRAGMENT_TAG_FOLLOWING = "following_tag"
        private val FRAGMENT_TAG_GROUPS = "groups_tag"
        private val FRAGMENT_TAG_NEW = "new_tag"
    }

    private val tabsView by UIFragment.ViewHolder<TabLayout>(R.id.tabs)
    private val loadingView by UIFragment.ViewHolder<View>(R.id.loading_view)
    private val errorView by UIFragment.ViewHolder<PIErrorView>(R.id.error_view)

    /**
     * Activity-scoped, so this is the same instance the nested feed fragment gets from
     * getViewModel. Null while detached from an activity.
     */
    private val followingViewModel: UserFollowFragment?
        get() = activity?.let {ViewModelProvider(it).get(UserFollowFragment::class.java)}

    private val homeViewModel: GroupFeedFragment?
        get() = activity?.let {ViewModelProvider(it).get(GroupFeedFragment::class.java)}

    private val newFeedViewModel: CommunityTabViewModel2?
        get() = activity?.let {ViewModelProvider(it).get(CommunityTabViewModel2::class.java)}

    private val trendingViewModel: UserPostsFragment?
        get() = activity?.let {ViewModelProvider(it).get(UserPostsFragment::class.java)}


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        return inflater.inflate(R.layout.fragment_community_home,container,false);
    }


    override fun onTabSelected(tab: TabLayout.Tab?) {

        val tag = tab?.tag?.toString()

        if (tag != null)
        {
            // A fragment still held under this tag is kept rather than rebuilt.
            val existingFragment = childFragmentManager.findFragmentByTag(tag)

            if (existingFragment == null)
            {
                val fragment: Fragment;
                val viewModel: CommunityBaseController?;

                when(tag)
                {
                    FRAGMENT_TAG_FOLLOWING ->
                    {
                        fragment = FollowingFeedFragment()
                        viewModel = followingViewModel
                    }

                    FRAGMENT_TAG_TRENDING ->
                    {
                        fragment = TrendingFeedFragment()
                        viewModel = trendingViewModel
                    }

                    FRAGMENT_TAG_NEW ->
                    {
                        fragment = NewFeedFragment()
                        viewModel = newFeedViewModel
                    }

                    else -> throw RuntimeException()
                }

                // The view model outlives the fragment it served, so it is reset before the new
                // fragment binds to it.
                viewModel?.reset()


                childFragmentManager.beginTransaction().replace(R.id.feed_container, fragment, tag).commit()
            }

        }

    }


    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabReselected(tab: TabLayout.Tab?) {}


    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Add the groups fragment only if it is not attached yet
        (if (childFragmentManager.findFragmentByTag(FRAGMENT_TAG_GROUPS) == null) childFragmentManager else null)
                ?.beginTransaction()?.let { ft ->
                    ft.replace(R.id.following_groups_container, CommunityFeedFragment(), FRAGMENT_TAG_GROUPS)
                    ft.commit()
                }

        homeViewModel?.dataLoader?.observe(lifecycleOwner, Observer { d->

            loadingView?.isVisible = d.isLoading && d.result == null
            errorView?.isVisible = d.error != null && d.result == null && !d.isLoading

            if (d.error != null)
            {
                errorView?.error = d.error
                errorView?.retryCallback = {
                    homeViewModel?.refresh()
                }
            }

            if (d.result != null)
            {
                // Tabs are built once, on the first non-null result. Later results never add tabs
                // or a second listener.
                if (tabsView?.tabCount ?: 0 == 0)
                {
                    tabsView?.let{tabsView ->

                        tabsView.addOnTabSelectedListener(this)

                        tabsView.addTab(tabsView.newTab().setText(R.string.following_feed).setTag(FRAGMENT_TAG_FOLLOWING))
                        tabsView.addTab(tabsView.newTab().setText(R.string.trending_feed).setTag(FRAGMENT_TAG_TRENDING))

                        // Whether the New tab appears is decided from that first result only.
                        if(PostUtils.shouldShowNewFeed(PostUtils.toMediaList(d.result).toJsonObjects()))
                        {
                            tabsView.addTab(tabsView.newTab().setText(R.string.new_feed).setTag(FRAGMENT_TAG_NEW))
                        }
                    }
                }
            }

        })
    }




    /**
     * Acts on whichever feed is in the container; does nothing when it is empty.
     */
    fun refreshCurrentFeed()
    {
        when(val fragment = childFragmentManager.findFragmentById(R.id.feed_container))
        {
            is FollowingFeedFragment -> fragment.refresh()
            is TrendingFeedFragment -> fragment.refresh()
            is NewFeedFragment -> fragment.refresh()
        }

    }


    fun resetCurrentFeed()
    {
        when(val fragment = childFragmentManager.findFragmentById(R.id.feed_container))
        {
            is FollowingFeedFragment -> fragment.reset()
            is TrendingFeedFragment -> fragment.reset()
            is NewFeedFragment -> fragment.reset()
        }
    }

}
