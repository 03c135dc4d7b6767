/*
 * Applies an update to the profile's community object, creating an empty one when it is absent,
 * then writes it back.
 */
package com.zenrivel.mobile.preferences

import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.*

internal object UpdateCommunityProperties {
    fun apply(profile: JsonObject, update: (JsonObject) -> Unit) {
        val c: JsonObject = profile.getCommunity() ?: JsonObject()
        update(c)
        profile.setCommunity(c)
    }
}
