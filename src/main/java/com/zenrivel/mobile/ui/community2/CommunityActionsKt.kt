/*
 * Extension functions that adjust a post JsonObject locally after like and comment actions, so
 * counts change without refetching.
 */
package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.repository.getCommentsCount
import com.zenrivel.mobile.repository.isLiked
import com.zenrivel.mobile.repository.getLikesCount
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils

fun JsonObject.likePost(value: Boolean) {
    // Returns early when the state is unchanged, so calling twice with true adds only one like.
    if (value == this.isLiked()) return
    PostUtils.setLiked(this, value)
    // A count of 5 becomes 6 on like and 4 on unlike; a missing count passes null through.
    PostUtils.setLikesCount(this, this.getLikesCount()?.toInt()?.let { if (value) it + 1 else it - 1 })
}

fun JsonObject.onCommentAdded() {
    val count = this.getCommentsCount() ?: 0
    PostUtils.setCommentsCount(this, count + 1)
}

fun JsonObject.onCommentDeleted() {
    val count = this.getCommentsCount() ?: 0
    val newCount = count - 1
    // Clamps at zero, so a missing count or a count of 0 stays 0.
    PostUtils.setCommentsCount(this, if (newCount < 0) 0 else newCount)
}
