/*
 * Drives MessageThreadStore through three adds, two reply increments and a presence change, then
 * reads the message list the store exposes as its value. Messages come out newest first, with a
 * date header on the first message of each day. Reply counts are kept per message id, and the last
 * action is reported as USER_STATUS.
 */
package com.zenrivel.mobile.repository

import android.os.Looper
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MessageThreadStoreTest {
    private fun message(id: String, time: Long) =
        PostUtils.gson.fromJson("{id: '$id', timestamp: $time, author: {id: 'u1'}}", JsonObject::class.java)

    @Test
    fun addsMessagesWithDateHeadersCountsRepliesAndSetsUsersOnline() {
        // Noon today, so noon minus a day falls on the previous calendar day at any hour the test
        // runs, and adding one minute stays on that day.
        val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
        val day = 24 * 60 * 60 * 1000L
        val store = MessageThreadStore()
        store.addMessage(message("m1", noon - day))
        store.addMessage(message("m2", noon - day + 60_000))
        store.addMessage(message("m3", noon))
        store.incrementReplies("m2")
        store.incrementReplies("m2")
        store.setUserStatus("u1", true)
        // The store's value is read only after the main looper has run its posted work.
        shadowOf(Looper.getMainLooper()).idle()

        val messages = store.value!!.result!!.messages!!.map { it.asJsonObject }
        // The latest message comes first; a date header marks each change of day.
        assertEquals(listOf("m3", "m2", "m1"), messages.map { it.id })
        // m3 opens today and m2 opens yesterday, so both carry headers. m1 is one minute before m2
        // on the same day, so it gets none.
        assertEquals(listOf(true, false, true), messages.map { it.showDate })
        assertEquals(2, store.findMessage("m2")!!.replyCount)
        assertTrue(messages.all { it.user.online })
        assertEquals(ChatAction.USER_STATUS, store.value!!.result!!.action)
    }
}
