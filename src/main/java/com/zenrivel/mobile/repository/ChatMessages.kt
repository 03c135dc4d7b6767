package com.zenrivel.mobile.repository

import c.b.c.i_2

/**
 * Messages is nullable, so observers must handle updates without an array.
 */
data class ChatMessages(val action: ChatAction, val messages: i_2?)
