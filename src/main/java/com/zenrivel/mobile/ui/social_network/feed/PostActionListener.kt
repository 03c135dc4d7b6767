package com.zenrivel.mobile.ui.social_network.feed

import com.google.gson.JsonObject

/**
 * Receives user actions raised by feed rows; only onLikeChanged accepts a null id.
 */
interface PostActionListener {
    fun onTagClicked(tag: String, name: String)
    fun onHideRequested(id: String)
    fun onDismissed(id: String)
    fun onItemLongPressed(item: JsonObject)
    fun onItemOpened(item: JsonObject)

    fun onRefreshRequested()
    fun onReport(message: String, reason: String?)
    fun onLikeChanged(id: String?, isLiked: Boolean)
    fun onGalleryClicked(images: ArrayList<String>, index: Int)
    fun onUserClicked(id: String)
    fun onFollowChanged(id: String, follow: Boolean)
}
