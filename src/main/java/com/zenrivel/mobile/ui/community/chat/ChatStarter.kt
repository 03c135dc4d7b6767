/*
 * Opens NewChatActivity from any Context with an explicit intent.
 */
package com.zenrivel.mobile.ui.community.chat

import android.content.Context
import android.content.Intent

fun Context.startNewChat() {
    startActivity(Intent(this, NewChatActivity::class.java))
}
