package com.zenrivel.mobile.repository

import com.google.gson.JsonArray as i_2

/**
 * Messages is nullable, so observers must handle updates without an array.
 */
data class ChatMessages(val action: ChatAction, val messages: i_2?)
