/*
 * Binds a message the way MessageViewHolder does, then removes click handling from the whole row
 * view tree and, for userType 5, sets the coach background on the row.
 */
package com.zenrivel.mobile.ui.community.chat

import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.user
import com.zenrivel.mobile.repository.userType

class CoachMessageViewHolder(view: View) : MessageViewHolder(view) {
    override fun bind(
        item: JsonObject,
        showTopLine: Boolean,
        currentThreadName: String?,
        userId: String
    ) {
        super.bind(item, showTopLine, currentThreadName, userId)
        // This runs after super.bind, so the listener that the base class set on message_layout is
        // cleared too.
        clearClicks(itemView)
        val userType = item.user.userType
        if (userType != null && userType == 5) {
            itemView.setBackgroundResource(R.drawable.coach_message_background)
        }
    }

    private fun clearClicks(view: View) {
        view.setOnClickListener(null)
        view.isClickable = false
        if (view is ViewGroup) {
            // The method recurses into child views, so every nested view also stops taking clicks.
            for (i in 0 until view.childCount) clearClicks(view.getChildAt(i))
        }
    }
}
