/*
 * Shows a user's connections in a vertical list with pull-to-refresh, for subclasses that supply
 * the follow view model. The lazily built adapter renders the view model's state and sends query
 * text, follow toggles and name selections back to it, while post and user taps go to the feed
 * base's navigation methods. onViewCreated wires up the list, adapter and refresh control, and the
 * spinner tracks the same state the adapter observes.
 */
package com.zenrivel.mobile.ui.social_network.connections

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.community2.FollowViewModel
import com.zenrivel.mobile.ui.social_network.feed.BaseFeedFragment

abstract class BaseConnectionsFragment : BaseFeedFragment() {
    private val refreshableViewHolder = ViewHolder<SwipeRefreshLayout>(R.id.swipe_to_refresh)
    private val connectionsViewHolder = ViewHolder<RecyclerView>(R.id.connections)

    private val refreshableView: SwipeRefreshLayout? by refreshableViewHolder
    private val connectionsView: RecyclerView? by connectionsViewHolder
    /**
     * Built on first access in onViewCreated, so the state observer and listeners are attached
     * once per fragment instance rather than once per created view.
     */
    private val adapter by lazy {
        ConnectionsAdapter().also { adapter ->
            connectionsViewModel?.state?.observe(this, adapter)
            adapter.textListener = {
                connectionsViewModel?.onQueryChanged(it)
            }

            adapter.topicClickListener = {
                onShowPost(it)
            }

            adapter.userActionListener = { username, picture ->
                onShowUser(username, picture)
            }

            adapter.joinListener = { username, join ->
                onFollowUser(username, join)
            }

            adapter.setNameSelectedCallback {
                // A null id from the name callback is dropped without reaching the view model.
                it?.let { id -> connectionsViewModel?.markUserFollowed(id) }
            }
        }
    }

    protected abstract val connectionsViewModel: FollowViewModel?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        connectionsView?.layoutManager = LinearLayoutManager(
            view.context,
            RecyclerView.VERTICAL,
            false
        )

        connectionsView?.adapter = adapter

        refreshableView?.setColorSchemeColors(
            view.context.getColor(R.color.colorPrimary)
        )

        connectionsViewModel?.state?.observe(viewLifecycleOwner, Observer {
            // Spins only for a reload over existing data or an error, so a first load with nothing
            // shown yet leaves the swipe indicator off.
            refreshableView?.isRefreshing = (it.hasData() || it.hasError()) && it.isLoading
        })

        refreshableView?.setOnRefreshListener {
            connectionsViewModel?.refresh()
        }
    }

    /**
     * Routes the adapter's join toggle: true follows and false unfollows, and with no view model
     * the toggle does nothing.
     */
    override fun onFollowUser(userId: String, follow: Boolean) {
        if (follow) {
            connectionsViewModel?.followUser(userId)
        } else {
            connectionsViewModel?.unfollowUser(userId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_community_connections, container, false)
}
