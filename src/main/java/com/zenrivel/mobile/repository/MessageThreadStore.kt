/*
 * Keeps a chat thread as a JSON array of messages with the newest first, and republishes a
 * ChatMessages result after each change, tagged with a ChatAction for that change. New messages
 * are put ahead of the old ones and get a date flag, while reply counts and user online states are
 * changed in place on the existing message objects before the same array is published again.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.util.calendar
import com.zenrivel.mobile.util.isSameDay
import com.zenrivel.mobile.util.toJsonObjects

class MessageThreadStore : ResponseLiveData<ChatMessages>() {
    // utility functions for modifying message threads
    fun addMessage(message: JsonObject) {
        val old = realResponse.result
        val action = ChatAction.NEW_MESSAGE
        val messages = JsonArray()

        val oldMessages = old?.messages
        val oldFirst = oldMessages?.firstOrNull()

        val previousDate =
            oldFirst?.asJsonObject?.timestamp?.calendar
        // For example, the first message in a thread, or one from a different day than its
        // predecessor, gets showDate true, and a message without a timestamp after an existing one
        // gets false.
        val messageDate = message.timestamp?.calendar

        // we'll have to display date in this case if day changed from previous
        message.showDate = previousDate == null || messageDate != null && !previousDate.isSameDay(
            messageDate
        )
        messages.add(message)
        oldMessages?.let { messages.addAll(it) }
        setResult(ChatMessages(action, messages))
    }

    fun findMessage(messageId: String): JsonObject? =
        value?.result?.messages?.toJsonObjects()?.find { it.id == messageId }

    fun incrementReplies(messageId: String) {
        // Returns without publishing when there is no result yet.
        val old = realResponse.result ?: return
        old.messages?.toJsonObjects()?.find { it.id == messageId }?.let {
            it.replyCount = (it.replyCount ?: 0) + 1
        }
        setResult(ChatMessages(ChatAction.REPLIES, old.messages))
    }

    fun setUserStatus(userId: String, online: Boolean) {
        val old = realResponse.result ?: return
        old.messages?.toJsonObjects()?.forEach {
            if (userId == it.user.id) {
                it.user.online = online
            }
        }
        setResult(ChatMessages(ChatAction.USER_STATUS, old.messages))
    }
}
