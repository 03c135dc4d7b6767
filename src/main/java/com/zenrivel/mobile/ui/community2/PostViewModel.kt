/*
 * Drives the screen for one post: the pager holds the post header at index 0 followed by its
 * comments, and the view model edits that list locally while calling the data provider. start must
 * run before anything touches the pager, since the pager is built lazily from postId. Likes, sent
 * comments and deletions update the list first and then sync. Community broadcasts go to the same
 * methods with syncing turned off. The first page loads once the data store is ready.
 */
package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.repository.getAuthor
import com.zenrivel.mobile.util.communityAction
import com.zenrivel.mobile.util.postId
import com.zenrivel.mobile.util.isLiked
import com.zenrivel.mobile.util.commentId
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils
import java.util.UUID
import kotlin.random.Random

class PostViewModel : CommunityBaseController() {
    private lateinit var postId: String
    val postLoader = PostLoader(this::dataProvider)
    /**
     * Built on first use; reading postId before start throws because the property is lateinit.
     */
    private val pager: PostCommentsPager by lazy { PostCommentsPager(postId, this::dataProvider) }

    fun start(context: Context, postId: String) {
        this.postId = postId
        initialize(context)
    }

    fun getResults(): LiveData<PageableResponse> {
        return pager
    }

    /**
     * Changes only the first item whose id matches. With no match the list is returned unchanged,
     * but the sync call still runs when shouldSync is true.
     */
    fun setCommentLiked(commentId: String, isLiked: Boolean, shouldSync: Boolean = true) {
        pager.modify {
            val data = it.firstOrNull { item -> PostUtils.getId(item.asJsonObject) == commentId }
            if (data?.asJsonObject != null) {
                data.asJsonObject?.let { message -> message.likePost(isLiked) }
            }
            it
        }

        if (shouldSync) {
            dataProvider?.listWithDefaults(postId, commentId, isLiked, {}, {})
        }
    }

    /**
     * Changes only the item at index 0, which holds the post header; an empty list is left as is.
     */
    fun setPostLiked(isLiked: Boolean, shouldSync: Boolean) {
        pager.modify {
            if (it.size() > 0) {
                val data = it[0]
                if (data?.asJsonObject != null)
                    data.asJsonObject?.let { message -> message.likePost(isLiked) }
            }
            it
        }

        if (shouldSync) {
            dataProvider?.fetchStatusWithDefaults(
                postId, isLiked,
                {},
                {})
        }
    }

    override fun onDataChange2(extras: Intent?) {
        val dataType = extras?.getStringExtra("data_type_extra")
        // Intents without the community data type are passed to the base class.
        if (dataType == null || dataType != "community_data_type") {
            super.onDataChange2(extras)
            return
        }

        handleAction(extras?.getBundleExtra("data_bundle_extra"))
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        pager.onQueryChanged(null)
    }

    override fun onQueryChanged(query: String?) {
        pager.onQueryChanged(query)
    }

    /**
     * Adds the comment right after the header before the server answers, marks it pending and
     * bumps the header's comment count. The list must already hold the header, since first throws
     * on an empty array.
     */
    fun sendComment(text: String, parent: JsonObject?) {
        // Local id that matches the pending comment to the server's reply
        val id = UUID.randomUUID()
        val idString = id.toString()

        pager.modify {
            val result = JsonArray();
            result.add(it.first())

            val message = JsonObject()
            val author = JsonObject()
            PostUtils.setId(author, UUID.randomUUID().toString())
            PostUtils.setUsername(author, apiClient?.chatUsername)
            PostUtils.setAvatar(author, apiClient?.avatar)
            PostUtils.setAuthor(message, author)
            if (parent != null) {
                PostUtils.setParentId(message, PostUtils.getId(parent))
                PostUtils.setParentAuthorId(message, parent.getAuthor()?.deepCopy())
            }
            PostUtils.setCount(message, 0)
            PostUtils.setLiked(message, false)
            PostUtils.setCreatedAt(message, System.currentTimeMillis())
            PostUtils.setClientId(message, idString)
            PostUtils.setPending(message, true)
            PostUtils.setText(message, text)
            result.add(message)
            // Copies the remaining items after the new comment, so header, A, B becomes header,
            // new, A, B.
            for (i in 1 until it.size()) {
                result.add(it[i])
            }

            it[0].asJsonObject?.let { post -> post.onCommentAdded() }

            result
        }

        // When the server answers, the pending item is found by its client id and replaced with
        // the returned item. If it was removed in the meantime, nothing changes. Failures are
        // ignored, which leaves the pending item in place.
        dataProvider?.updateRecordWithDefaults(postId, text, PostUtils.getId(parent), { item ->
            pager.modify {
                val current = it.indexOfFirst { element -> PostUtils.getClientId(element.asJsonObject) == idString }
                if (current >= 0) {
                    it.set(current, item)
                }
                it
            }
        }, {})
    }

    /**
     * The header's comment count and the delete request change only when a matching comment is
     * found.
     */
    fun removeComment(commentId: String, shouldSync: Boolean = true) {
        pager.modify {
            val current = it.indexOfFirst { element -> PostUtils.getId(element.asJsonObject) == commentId }
            if (current >= 0) {
                it.remove(current)
                it[0].asJsonObject?.let { counter -> counter.onCommentDeleted() }
                if (shouldSync) {
                    dataProvider?.deleteComment(postId, commentId, {}, {})
                }
            }
            it
        }
    }

    fun deletePost() {
        postLoader.loadPost(postId)
    }

    private fun handleAction(extras: Bundle?) {
        extras ?: return

        // A bundle without an action is ignored. Post actions apply only when their post id
        // matches this post, while comment actions apply by comment id alone.
        when (extras.communityAction ?: return) {
            "community_action_post_liked" -> {
                val postId = extras.postId
                if (postId != null && this.postId == postId) {
                    setPostLiked(extras.isLiked, false)
                }
            }
            "community_action_comment_liked" -> {
                val commentId = extras.commentId
                if (commentId != null) {
                    setCommentLiked(commentId, extras.isLiked, false)
                }
            }
            "community_action_comment_deleted" -> {
                val commentId = extras.commentId
                if (commentId != null) {
                    removeComment(commentId, false)
                }
            }
            "community_action_post_deleted" -> {
                val postId = extras.postId
                if (postId != null && this.postId == postId) {
                    postLoader.setResult(JsonObject())
                }
            }
            "community_action_avatar_updated" -> {
                refresh()
            }
        }
    }
}
