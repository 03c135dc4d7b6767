/*
 * Applies an update to the notifications object inside the profile's settings, creating either
 * missing level empty, then writes both levels back.
 */
package com.zenrivel.mobile.preferences

import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.*

internal object UpdateNotificationProperties {
    fun apply(profile: JsonObject, update: (JsonObject) -> Unit) {
        val n: JsonObject = profile.getSettings() ?: JsonObject()
        val r: JsonObject = n.getNotifications() ?: JsonObject()
        update(r)
        n.setNotifications(r)
        profile.setSettings(n)
    }
}
