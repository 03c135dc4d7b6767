/*
 * Builds a ChatActivity Intent with the chat id and optional message id as extras, then either
 * starts it or hands it back; ChatLauncher forwards to these extensions for callers holding a
 * Context.
 */
package com.zenrivel.mobile.ui.community.chat

import android.content.Context
import android.content.Intent

fun Context.showChat(chatId: String?, messageId: String? = null) {
    startActivity(
        Intent(this, ChatActivity::class.java).apply {
            putExtra("extra_chat_id", chatId)
            putExtra("extra_message_id", messageId)
        }
    )
}

fun Context.showChatIntent(chatId: String?, messageId: String? = null): Intent {
    return Intent(this, ChatActivity::class.java).apply {
        putExtra("extra_chat_id", chatId)
        putExtra("extra_message_id", messageId)
    }
}

/** The launcher as MainActivity and MessageViewHolder call it. */
object ChatLauncher {
    fun showChat(context: Context, chatId: String?, messageId: String? = null) = context.showChat(chatId, messageId)

    /**
     * No message id is passed, so that extra is written with a null value.
     */
    fun buildChatIntent(context: Context, chatId: String?) = context.showChatIntent(chatId)

    fun buildUserChatIntent(context: Context, chatId: String?, messageId: String?) = context.showChatIntent(chatId, messageId)
}
