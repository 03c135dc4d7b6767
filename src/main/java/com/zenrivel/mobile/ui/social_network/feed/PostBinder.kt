/*
 * Declares the one bind method through which a feed row receives its post JSON.
 */
package com.zenrivel.mobile.ui.social_network.feed

import com.google.gson.JsonObject

interface PostBinder {
    fun bind(item: JsonObject)
}
