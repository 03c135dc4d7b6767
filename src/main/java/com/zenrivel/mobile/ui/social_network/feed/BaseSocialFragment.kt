/*
 * Provides the shared setup for a pull-to-refresh vertical post feed backed by a
 * CommunityActionController. onViewCreated assigns the adapter's callbacks to this fragment's
 * handlers. It then subscribes both the adapter and the refresh indicator to the controller's
 * state and attaches the adapter to the list. Paging, likes and refresh go to the controller,
 * while the inherited handlers forward to the host listener.
 */
package com.zenrivel.mobile.ui.social_network.feed

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.community2.CommunityActionController
import com.zenrivel.mobile.ui.community2.PageableResponse
import com.zenrivel.mobile.ui.social_network.CommunityFeedAdapter
import com.zenrivel.mobile.ui.social_network.GroupsHeaderAdapter

abstract class BaseSocialFragment<T : CommunityActionController> : BaseFeedFragment() {

    /**
     * These views are nullable, so every use goes through a safe call and a null view just skips
     * that step.
     */
    private val refreshableView: SwipeRefreshLayout? by ViewHolder(R.id.swipe_to_refresh)
    protected val toolbar: Toolbar? by ViewHolder(R.id.toolbar)
    private val feedView: RecyclerView? by ViewHolder(R.id.feed)

    protected abstract val controller: T?
    protected open val feedAdapter: CommunityFeedAdapter by lazy { GroupsHeaderAdapter() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshableView?.setOnRefreshListener { refresh() }
        // This first access creates the lazy adapter. The same instance is then observed, attached
        // and reset, and its callbacks are in place before any state reaches it.
        feedAdapter.apply {
            textListener = this@BaseSocialFragment::loadNextPage
            profileClickListener = this@BaseSocialFragment::onCommentLongPress
            shareListener = this@BaseSocialFragment::onOpenCommunityGroup
            userActionListener = this@BaseSocialFragment::onShowUser
            linkClickListener = this@BaseSocialFragment::onDeletePost
            topicClickListener = this@BaseSocialFragment::onShowPost
            postClickListener = this@BaseSocialFragment::onCreateNewPost
            likeListener = this@BaseSocialFragment::onLikePost
            reportListener = this@BaseSocialFragment::onLikeComment
            retryListener = this@BaseSocialFragment::refresh
            mediaSelectListener = this@BaseSocialFragment::onShowImages
            followListener = this@BaseSocialFragment::onFollowGroup
            joinListener = this@BaseSocialFragment::onFollowUser
            refreshListener = this@BaseSocialFragment::onOpenSettings
            groupClickListener = this@BaseSocialFragment::onEditPost
        }
        // The adapter is itself the observer and receives each emitted PageableResponse.
        pageData?.observe(lifecycleOwner, feedAdapter)
        // For example, a first load with no items and no error yields false, so the spinner stays
        // hidden. A reload after items have arrived yields true until isLoading turns false.
        pageData?.observe(lifecycleOwner) { data ->
            // The indicator shows only while loading with content or an error already present
            refreshableView?.isRefreshing = (data.hasData() || data.hasError()) && data.isLoading
        }
        refreshableView?.setColorSchemeColors(view.context.getColor(R.color.colorPrimary))
        feedView?.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        feedView?.adapter = feedAdapter
        toolbar?.setOnClickListener { scrollFeedToTop() }

        // Holds up to 25 off-screen item views before they go to the recycled pool.
        feedView?.setItemViewCacheSize(25)
    }

    fun resetSelection() {
        feedAdapter.resetSelection()
    }

    protected open fun loadNextPage(url: String?) {
        controller?.onQueryChanged(url)
    }

    protected open fun onLikeComment(postId: String, commentId: String, liked: Boolean) {
        controller?.likeComment(postId, commentId, liked)
    }

    protected open fun onLikePost(postId: String, liked: Boolean) {
        controller?.likePost(postId, liked)
    }

    /**
     * Both the swipe gesture and the adapter's retry callback call this, so an override changes
     * both.
     */
    open fun refresh() {
        controller?.refresh()
    }

    fun scrollFeedToTop() {
        feedView?.scrollToPosition(0)
    }

    /**
     * Read from the controller on each access. A null controller leaves nothing observed, and a
     * controller set after onViewCreated is never observed.
     */
    private val pageData: LiveData<PageableResponse>?
        get() = controller?.state
}
