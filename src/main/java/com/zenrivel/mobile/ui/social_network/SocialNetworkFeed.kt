/*
 * Builds a scrolling community feed on top of BaseSocialActivity. After creation it wires the
 * adapter's callbacks to the base navigation methods and to the view model. It then feeds the view
 * model's paged state to both the adapter and the pull-to-refresh indicator. Swipe-to-refresh and
 * the adapter's retry both call viewModel.refresh(). Confirmed deletions come back through
 * onDeleteItem, and ending the comment action mode clears the adapter's selection.
 */
package com.zenrivel.mobile.ui.social_network

import android.os.Bundle
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.community2.CommunityActionController
import com.zenrivel.mobile.ui.community2.PageableResponse

abstract class SocialNetworkFeed<T: CommunityActionController>: BaseSocialActivity<T>()  {

    /**
     * Views are looked up lazily on first use, which is onPostCreate, so the subclass must set its
     * content view in onCreate.
     */
    private val refreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh) }
    protected val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar)}
    private val feedView by lazy { findViewById<RecyclerView>(R.id.feed) }
    /**
     * Supplied by subclasses and read in both onPostCreate and onDestroyActionMode, so it should
     * return the same instance each time.
     */
    protected abstract val adapter: CommunityFeedAdapter

    override fun onDeleteItem(tag: String, itemId: String) {
        // These tags must match the ones BaseSocialActivity passes to showDeleteItemDialog; any
        // other tag is ignored.
        when(tag) {
            "delete_post" -> viewModel.deletePost(itemId)
            "delete_comment" -> {
                // A comment delete starts from the action mode, so the mode is closed first.
                // Closing it also resets the adapter selection via onDestroyActionMode.
                actionMode?.finish()
                actionMode = null
                viewModel.deleteComment(itemId)
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        refreshLayout?.setOnRefreshListener { viewModel.refresh() }

        // Reading the abstract property once ensures every listener is set on the same adapter
        // instance.
        val myAdapter = adapter
        myAdapter.textListener = { viewModel.onQueryChanged(it) }
        myAdapter.profileClickListener = ::onCommentLongPress
        myAdapter.shareListener = ::onOpenCommunityGroup
        myAdapter.userActionListener = ::onShowUser
        myAdapter.linkClickListener = ::onDeletePost
        myAdapter.topicClickListener = ::onShowPost
        myAdapter.postClickListener = ::onCreateNewPost
        myAdapter.likeListener = ::onLikePost
        myAdapter.reportListener = ::onLikeComment
        myAdapter.retryListener = { viewModel.refresh() }
        myAdapter.refreshListener = ::onOpenSettings
        myAdapter.mediaSelectListener = ::onShowImages
        myAdapter.followListener = ::onFollowGroup
        myAdapter.joinListener = ::onFollowUser
        myAdapter.groupClickListener = ::onEditPost
        myAdapter.bookmarkListener = ::onMuteGroup
        myAdapter.muteListener = ::onMuteUser

        // The adapter itself observes the state, so the list contents and the refresh spinner
        // update from the same emission.
        viewModel.state.observe(this, myAdapter)
        viewModel.state.observe(this, Observer<PageableResponse> {
            // The spinner shows only while loading over existing data or an error. A first load
            // with no data and no error leaves it off, while a reload with data already shown
            // turns it on.
            refreshLayout?.isRefreshing = (it.hasData() || it.hasError()) && it.isLoading
        })

        refreshLayout?.setColorSchemeColors(getColor(R.color.colorPrimary))
        toolbar?.setNavigationOnClickListener { finish() }

        feedView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        feedView.adapter = adapter
    }

    /**
     * This replaces the base no-op: whenever the comment action mode ends, whether by delete,
     * navigation or dismissal, the selected item is cleared.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        adapter.resetSelection()
    }

    private fun onLikeComment(commentId: String, recipient: String, isLiking: Boolean) {
        viewModel.likeComment(commentId, recipient, isLiking)
    }

    private fun onLikePost(item: String, isLiking: Boolean) {
        viewModel.likePost(item, isLiking)
    }
}
