/*
 * Loads a post and its comments for one post id as paged state. The first page is built in two
 * calls: the post is loaded and marked as the header, then the page is fetched and the header is
 * put in front of its items. Later pages only fetch and append.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.setSection
import com.zenrivel.mobile.util.toJsonObjects

class PostCommentsPager(
    private val postId: String,
    private val dataProvider: () -> PIDataProvider?
) : CommunityStateHolder() {

    /**
     * Sets the section of each item in the post's media list to comments before the result goes to
     * the caller.
     */
    private fun markComments(post: JsonObject?) {
        post
            ?.let { PostUtils.toMediaList(it) }
            ?.toJsonObjects()
            ?.forEach { it.setSection("comments") }
    }

    fun postComment(
        body: String?,
        onSuccess: (JsonObject) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        dataProvider()
            ?.postWithDefaults(postId, body, {
                markComments(it)
                onSuccess(it)
            }, onError)
    }

    fun loadComments(
        onSuccess: (JsonObject) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        dataProvider()
            ?.updateWithDefaults(postId, { post ->
                post.setSection("header")
                onSuccess(post)
            }, onError)
    }

    override fun onQueryChanged(cursor: String?) {
        if (cursor == null) {
            if (!state.isLoading) {
                setLoading()
                // Load the post header first, then the first page, and put the header in front of that page's items
                loadComments(
                    {
                        // Here it is the header post from loadComments, and the page request
                        // passes the null cursor. For a page with items A and B, the stored list
                        // becomes header, A, B.
                        postComment(
                            cursor,
                            { post ->
                                val mediaList = JsonArray()
                                mediaList.add(it)
                                mediaList.addAll(PostUtils.toMediaList(post))
                                PostUtils.putData(post, mediaList)
                                setData(post)
                            },
                            this::setError
                        )
                    },
                    this::setError
                )
            }
        } else {
            if (!state.isNextLoading) {
                setNextLoading()
                postComment(cursor, this::setNextPage, this::setNextError)
            }
        }
    }
}
