/*
 * Forwards feed actions from a fragment to a PostActionListener found when the fragment attaches.
 * Each protected handler passes its arguments unchanged to that listener and does nothing while
 * none is set. All handlers but onOpenSettings are open, so subclasses can replace or extend the
 * forwarding.
 */
package com.zenrivel.mobile.ui.social_network.feed

import android.content.Context
import com.google.gson.JsonObject
import com.zenrivel.mobile.ui.base.UIFragment
import java.util.ArrayList

abstract class BaseFeedFragment : UIFragment() {

    protected open fun onCreateNewPost(message: JsonObject?) {
        listener?.onCreateNewPost(message)
    }

    protected open fun onDeletePost(postId: String) {
        listener?.onDeletePost(postId)
    }

    protected open fun onEditPost(post: JsonObject) {
        listener?.onEditPost(post)
    }

    protected open fun onFollowGroup(groupId: String, following: Boolean) {
        listener?.onFollowGroup(groupId, following)
    }

    protected open fun onFollowUser(userId: String, following: Boolean) {
        listener?.onFollowUser(userId, following)
    }

    protected open fun onOpenCommunityGroup(groupId: String, topic: String?) {
        listener?.onOpenCommunityGroup(groupId, topic)
    }

    protected fun onOpenSettings() {
        listener?.onOpenSettings()
    }

    protected open fun onShowImages(images: ArrayList<String>, adapterPosition: Int) {
        listener?.onShowImages(images, adapterPosition)
    }

    protected open fun onShowPost(postId: String) {
        listener?.onShowPost(postId)
    }

    protected open fun onShowUser(userId: String, tag: String?) {
        listener?.onShowUser(userId, tag)
    }

    protected open fun onCommentLongPress(commentId: String) {
        listener?.onCommentLongPress(commentId)
    }

    /**
     * Non-null only between onAttach and onDetach, and only when the host context, or else a
     * parent fragment (the community tab), implements PostActionListener. Every handler above
     * does nothing otherwise.
     */
    private var listener: PostActionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PostActionListener) {
            listener = context
        } else {
            // The host context takes precedence over any parent fragment. Otherwise the chain
            // starts at parentFragment and climbs one level per step until parentFragment is null,
            // and the nearest implementing ancestor is chosen. For a feed inside a tab inside a
            // pager, where neither the activity nor the tab implements the interface, the pager is
            // used; with no parent fragment the result is null.
            listener = generateSequence(parentFragment) { it.parentFragment }.filterIsInstance<PostActionListener>().firstOrNull()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference after super.onDetach keeps a detached fragment from calling into
        // its former host.
        listener = null
    }
}
