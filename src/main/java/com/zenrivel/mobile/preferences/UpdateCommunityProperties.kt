package com.zenrivel.mobile.preferences

import com.google.gson.JsonObject as o
import com.zenrivel.mobile.repository.*

internal object UpdateCommunityProperties {
    // Reuses any existing community object, so web site, bio and private-profile changes land
    // together.
    fun apply(profile: o, update: (o) -> Unit) {
        val c: o = profile.getCommunity() ?: o()
        update(c)
        profile.setCommunity(c)
    }
}
