package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils

fun JsonObject.likePost(value: Boolean) {
    // Repeating the current like state returns early, so the count isn't changed twice.
    if (value == PostUtils.isLiked(this)) return
    PostUtils.setLiked(this, value)
    // A missing like count stays null rather than becoming 1 or -1.
    PostUtils.setLikesCount(this, PostUtils.getLikesCount(this)?.toInt()?.let { if (value) it + 1 else it - 1 })
}

fun JsonObject.onCommentAdded() {
    val count = PostUtils.getCommentsCount(this) ?: 0
    PostUtils.setCommentsCount(this, count + 1)
}

fun JsonObject.onCommentDeleted() {
    val count = PostUtils.getCommentsCount(this) ?: 0
    val newCount = count - 1
    // Clamped at zero: a missing or 0 count stays 0.
    PostUtils.setCommentsCount(this, if (newCount < 0) 0 else newCount)
}
