/*
 * Enumerates the four action kinds that tag a ChatMessages value.
 */
package com.zenrivel.mobile.repository

enum class ChatAction {
    DEFAULT,
    NEW_MESSAGE,
    REPLIES,
    USER_STATUS,
}
