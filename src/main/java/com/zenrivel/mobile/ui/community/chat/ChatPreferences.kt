/*
 * Stores one boolean per chat in the private "chats" preferences, keyed by the chat id appended to
 * a fixed prefix; a chat reads as not dismissed until dismissDescription runs, and clearAll resets
 * every chat at once.
 */
package com.zenrivel.mobile.ui.community.chat

import android.content.Context
import android.content.SharedPreferences

class ChatPreferences(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "chats",
        Context.MODE_PRIVATE
    )

    fun clearAll() = preferences.edit().clear().apply()

    fun isDescriptionDismissed(chatId: String) = preferences.getBoolean(
        "isDescriptionDismissed_$chatId", false
    )

    fun dismissDescription(chatId: String) = preferences.edit().putBoolean(
        "isDescriptionDismissed_$chatId", true
    ).apply()
}
