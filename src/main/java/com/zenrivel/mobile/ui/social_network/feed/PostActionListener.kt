/*
 * Declares the callbacks a feed screen implements to react to taps on posts, comments, users,
 * groups and images, and to requests to create, edit or delete posts or open settings.
 */
package com.zenrivel.mobile.ui.social_network.feed

import com.google.gson.JsonObject

/**
 * Receives user actions raised by feed rows.
 */
interface PostActionListener {
    fun onOpenCommunityGroup(groupId: String, tag: String?)
    fun onShowPost(postId: String)
    fun onCommentLongPress(commentId: String)
    fun onEditPost(post: JsonObject)
    fun onCreateNewPost(item: JsonObject?)

    fun onOpenSettings()
    fun onShowUser(userId: String, message: String?)
    fun onFollowUser(userId: String, isFollowing: Boolean)
    fun onShowImages(images: ArrayList<String>, index: Int)
    fun onDeletePost(postId: String)
    fun onFollowGroup(groupId: String, isFollowing: Boolean)
}
