/*
 * Pairs a ChatAction with a nullable JSON array of messages.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonArray

data class ChatMessages(val action: ChatAction, val messages: JsonArray?)
