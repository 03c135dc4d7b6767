/*
 * Turns community events and user actions into edits of a post list that a CommunityStateHolder
 * delegate holds, and exposes that delegate as the observable state. Every local edit goes through
 * modifyPosts, whose lambda changes the delegate's JsonArray in place and returns it so the
 * delegate publishes it again; nothing runs while that array is null. Intents of the community
 * data type are unpacked into action bundles and sent to local-only edits or a refresh. The public
 * delete methods edit locally and may also call the data provider, while the public like methods
 * only call the provider; all provider calls pass empty callbacks.
 */
package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.repository.getMediaList
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.util.commentId
import com.zenrivel.mobile.util.isLiked
import com.zenrivel.mobile.util.communityAction
import com.zenrivel.mobile.util.comment
import com.zenrivel.mobile.util.postId
import com.zenrivel.mobile.util.removeFirstObject

abstract class CommunityActionController(private val clearOnStart: Boolean)
    : CommunityBaseController() {

    /**
     * Observers subscribe to the delegate itself, since the holder is the LiveData.
     */
    open val state: LiveData<PageableResponse>
        get() = delegate

    protected abstract val delegate: CommunityStateHolder

    override fun onQueryChanged(query: String?) {
        delegate.onQueryChanged(query)
    }

    /**
     * Only forwards to the provider with no-op callbacks and does nothing when the provider is
     * null; the local list is not touched here.
     */
    fun likePost(postId: String, status: Boolean) {
        dataStore?.fetchStatusWithDefaults(postId, status, {}, {})
    }

    protected open fun setCommentLiked(postId: String, commentId: String, isLiked: Boolean) {
        // Finds the post by id, then the comment by id among that post's comments, and applies the
        // like flag to it. A missing post, comment list or comment leaves the array unchanged, but
        // it is still returned and published again.
        modifyPosts { data ->
            data.firstOrNull { PostUtils.getId(it.asJsonObject) == postId }
                ?.asJsonObject
                ?.let { list -> PostUtils.getComments(list) }
                ?.firstOrNull { PostUtils.getId(it.asJsonObject) == commentId }
                ?.asJsonObject
                ?.let { message ->
                    message.likePost(isLiked)
                }
            data
        }
    }

    protected open fun setPostLiked(postId: String, isLiked: Boolean) {
        modifyPosts { data ->
            data.firstOrNull { PostUtils.getId(it.asJsonObject) == postId }
                ?.asJsonObject
                ?.let { message ->
                    message.likePost(isLiked)
                }
            data
        }
    }

    protected open fun handleCommunityBundle(bundle: Bundle?) {
        bundle ?: return
        // Actions that are unknown, or that lack the ids they need, are dropped silently. The
        // post-liked case also reads isLiked.
        when (bundle.communityAction) {
            "community_action_comment_deleted" -> bundle.commentId
                ?.let { removeCommentLocal(it) }
            "community_action_post_deleted" -> bundle.postId
                ?.let { removePostLocal(it) }
            "community_action_comment_liked" -> {
                val postId = bundle.postId
                val commentId = bundle.commentId
                if (postId != null && commentId != null) {
                    setCommentLiked(postId, commentId, bundle.isLiked)
                }
            }
            "community_action_post_liked" -> bundle.postId
                ?.let { setPostLiked(it, bundle.isLiked) }
            "community_action_comment_created" -> {
                val postId = bundle.postId
                val comment = bundle.comment
                if (postId != null && comment != null) {
                    addComment(postId, comment)
                }
            }
            "community_action_post_created" -> refresh()
            "community_action_avatar_updated" -> refresh()
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * The comment goes into a fresh JsonArray first, then x adds the parent's current media list. The
     * result replaces that list, and the parent's comment count is raised by one.
     */
    protected open fun addComment(postId: String, comment: JsonObject) {
        // If no post matches, the comment is dropped, but the unchanged array is still published.
        modifyPosts { data ->
            data.firstOrNull { PostUtils.getId(it.asJsonObject) == postId }
                ?.asJsonObject
                ?.let { parent ->
                    val replacement = JsonArray()
                    replacement.add(comment)
                    replacement.addAll(PostUtils.getComments(parent))
                    parent.add("comments", replacement)
                    parent.onCommentAdded()
                }
            data
        }
    }

    /**
     * Passes viaServer = false, so a post-deleted action only edits the list and never calls the
     * provider's delete.
     */
    protected open fun removePostLocal(postId: String) {
        deletePost(postId, false)
    }

    /**
     * The delegate skips the lambda while no data is loaded and publishes whatever non-null array
     * the lambda returns.
     */
    protected fun modifyPosts(modification: (JsonArray) -> JsonArray?) {
        delegate.modify(modification)
    }

    /**
     * Applies the edit to the first element of the list only; an empty list stays as it is but is
     * still published again.
     */
    protected fun updateState(modification: (JsonObject) -> Unit) {
        modifyPosts { value ->
            value.firstOrNull()
                ?.asJsonObject
                ?.let { modification(it) }
            value
        }
    }

    /**
     * Same as updateState, except the first element is the lambda's receiver instead of its
     * argument.
     */
    protected fun updateFlags(modification: JsonObject.() -> Unit) = updateState(modification)

    protected open fun removeCommentLocal(commentId: String) {
        // Local-only, as in removePostLocal, so no provider delete is sent for bundle actions.
        deleteComment(commentId, false)
    }

    /**
     * Only forwards the comment like to the provider; the list is not changed here.
     */
    fun likeComment(postId: String, commentId: String, status: Boolean) {
        dataStore?.listWithDefaults(postId, commentId, status, {}, {})
    }

    fun deleteComment(commentId: String, viaServer: Boolean = true) {
        // Scans every post. In each one it removes the first comment with the id and lowers that
        // post's count, and when viaServer is true it asks the provider to delete the comment
        // using the parent's id and the comment's id. The local removal comes first, and the
        // provider's callbacks are empty, so a failed server delete leaves the comment removed
        // locally.
        modifyPosts { data ->
            data
                .map { it.asJsonObject }
                .forEach { message ->
                    PostUtils.getComments(message)
                        ?.firstOrNull {
                            PostUtils.getId(
                                it.asJsonObject
                            ) == commentId
                        }
                        ?.let { child ->
                            PostUtils.getComments(message)?.remove(child)
                            message.onCommentDeleted()
                            if (viaServer) {
                                PostUtils.getId(message)?.let { parentId ->
                                    PostUtils.getId(child.asJsonObject)?.let { childId ->
                                        dataStore?.deleteComment(parentId, childId, {}, {})
                                    }
                                }
                            }
                        }
                }
            data
        }
    }

    fun deletePost(postId: String, viaServer: Boolean = true) {
        // The server delete sits inside the lambda, so it is not sent while the delegate has no
        // data loaded. Otherwise it is sent even when no post matched locally.
        modifyPosts { data ->
            data.removeFirstObject { PostUtils.getId(it) == postId }
            if (viaServer) {
                dataStore?.deletePost(postId, {}, {})
            }
            data
        }
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        // Starts over by passing a null query straight to the delegate, the same query that
        // refresh sends through onQueryChanged.
        if (clearOnStart) {
            delegate.onQueryChanged(null)
        }
    }

    override fun onDataChange2(intent: Intent?) {
        // Intents of any other data type, or with no type at all, go to the base class.
        val type = intent?.getStringExtra("data_type_extra")
        when (type) {
            "community_data_type" -> handleCommunityBundle(intent?.getBundleExtra("data_bundle_extra"))
            else -> super.onDataChange2(intent)
        }
    }


}
