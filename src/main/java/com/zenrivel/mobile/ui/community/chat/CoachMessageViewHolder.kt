package com.zenrivel.mobile.ui.community.chat

import android.view.View
import com.google.gson.JsonObject as o
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.user
import com.zenrivel.mobile.repository.userType

/**
 * Reuses the base binding, then makes the whole row inert.
 */
class CoachMessageViewHolder(view: View) : MessageViewHolder(view) {
    override fun bind(
        item: o,
        showTopLine: Boolean,
        currentThreadName: String?,
        userId: String
    ) {
        // Must run first, so the lines below override what the base bind set.
        super.bind(item, showTopLine, currentThreadName, userId)
        itemView.setOnClickListener(null)
        itemView.isClickable = false
        val userType = item.user.userType
        if (userType != null && userType == 5) {
            // Applies to itemView, on top of the message_layout background chosen by the base
            // bind.
            itemView.setBackgroundResource(R.drawable.coach_message_background)
        }
    }
}
