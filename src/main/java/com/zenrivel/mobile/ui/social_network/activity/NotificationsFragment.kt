/*
 * Hosts the notifications list: it inflates the layout, gives the RecyclerView a vertical
 * LinearLayoutManager and a NotificationAdapter, and ties both to the activity-scoped
 * CommunityViewModel. The feed LiveData drives the adapter and, separately, the swipe-refresh
 * spinner, and a pull gesture calls refresh().
 */
package com.zenrivel.mobile.ui.social_network.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.community2.CommunityViewModel
import com.zenrivel.mobile.ui.social_network.feed.BaseFeedFragment

class NotificationsFragment : BaseFeedFragment() {
    private val refreshableView: SwipeRefreshLayout? by ViewHolder(R.id.swipe_to_refresh)
    private val feedView: RecyclerView? by ViewHolder(R.id.feed)
    /**
     * Built lazily on first use in onViewCreated, so its feed observer, owned by the fragment
     * rather than the view, is registered once and survives view recreation. Page requests go to
     * onQueryChanged, and post and user taps go to onShowPost and onShowUser.
     */
    private val adapter: NotificationAdapter by lazy {
        NotificationAdapter().apply {
            obtainViewModel()?.feed?.observe(this@NotificationsFragment, this)
            textListener = { page ->
                obtainViewModel()?.onQueryChanged(page)
            }
            topicClickListener = ::onShowPost
            userActionListener = ::onShowUser
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        feedView?.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        feedView?.adapter = adapter
        refreshableView?.setColorSchemeColors(view.context.getColor(R.color.colorPrimary))
        // The spinner shows only while loading once data or an error exists, so a first load with
        // neither keeps it hidden.
        obtainViewModel()?.feed?.observe(viewLifecycleOwner) { v ->
            refreshableView?.isRefreshing = (v.hasData() || v.hasError()) && v.isLoading
        }
        refreshableView?.setOnRefreshListener { obtainViewModel()?.refresh() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_community_notifications, container, false)
    }

    /**
     * Scoped to the host activity, so fragments there share one instance; it returns null when
     * detached, which makes each ?. call a no-op.
     */
    private fun obtainViewModel(): CommunityViewModel? {
        return activity?.let { ViewModelProvider(it).get(CommunityViewModel::class.java) }
    }
}
