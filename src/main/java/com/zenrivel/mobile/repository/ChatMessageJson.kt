package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

// The chat-message flags that MessageThreadStore writes. showDate is the day-change flag that
// ChatService sets with setNewDay; online is the user's presence that isOnline reads.

var JsonObject?.showDate: Boolean
    get() = jBool("new_day")
    set(value) = setNewDay(value)

var JsonObject?.online: Boolean
    get() = isOnline()
    set(value) = jPut("online", value)

fun JsonObject?.setReplyCount(count: Int) = jPut("reply_count", count)
