package com.zenrivel.mobile.preferences

import com.google.gson.JsonObject as o
import com.zenrivel.mobile.repository.*

/**
 * Applies [update] to the chat notification settings nested in the profile's settings,
 * creating any missing level.
 */
internal object UpdateChatProperties {
    // Existing levels are reused, so several calls on one profile add up in a single chat object.
    fun apply(profile: o, update: (o) -> Unit) {


        val n: o = profile.getSettings() ?: o()
        val r: o = n.getNotifications() ?: o()
        val settings: o = r.getChat() ?: o()
        update(settings)
        r.setChat(settings)
        n.setNotifications(r)
        profile.setSettings(n)

    }
}
