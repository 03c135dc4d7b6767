package com.zenrivel.mobile.preferences

import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.*

/**
 * Applies [update] to the chat notification settings nested in the profile's settings,
 * creating any missing level.
 */
internal object UpdateChatProperties {
    // Existing levels are reused, so several calls on one profile add up in a single chat object.
    fun apply(profile: JsonObject, update: (JsonObject) -> Unit) {


        val n: JsonObject = profile.getSettings() ?: JsonObject()
        val r: JsonObject = n.getNotifications() ?: JsonObject()
        val settings: JsonObject = r.getChat() ?: JsonObject()
        update(settings)
        r.setChat(settings)
        n.setNotifications(r)
        profile.setSettings(n)

    }
}
