package com.zenrivel.mobile.preferences

import com.google.gson.JsonObject as o
import com.zenrivel.mobile.repository.*

internal object UpdateNotificationProperties {
    // Applies update to settings.notifications, reusing existing levels so repeated calls
    // accumulate.
    fun apply(profile: o, update: (o) -> Unit) {
        val n: o = profile.getSettings() ?: o()
        val r: o = n.getNotifications() ?: o()
        update(r)
        n.setNotifications(r)
        profile.setSettings(n)
    }
}
