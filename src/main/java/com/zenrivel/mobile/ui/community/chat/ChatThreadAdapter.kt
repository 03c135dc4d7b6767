/*
 * Shows a chat's messages from a JSON array in a RecyclerView, with a single loading row while the
 * array is null and, when a current user is set, a header row at the end bound to that user. Each
 * of the three properties redraws the whole list on assignment, since any of them can change the
 * row count or row types. The view type from getItemViewType picks the holder, and
 * onBindViewHolder then feeds either the header or a message with its grouping flag and the search
 * query.
 */
package com.zenrivel.mobile.ui.community.chat

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils

class ChatThreadAdapter(private val userId: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var threads: JsonArray? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var currentUser: JsonObject? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var searchQuery: String? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Example: 5 threads with a current user give 6 rows, with the header at index 5; null threads
     * with a user give 2 rows, loading then header.
     */
    override fun getItemCount(): Int =
        (threads?.size() ?: 1) + if (currentUser == null) 0 else 1

    // 1: loading, 2: message, 3: thread header
    override fun getItemViewType(position: Int): Int =
        threads?.let { data ->
            if (currentUser != null && position == itemCount - 1) {
                // The header is always the last row, after every message.
                3
            } else {
                2
            }
        } ?: if (position == 0) 1 else 3

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header holders return here, so they never reach the message indexing below.
        if (holder is CoachMessageViewHolder) {
            currentUser?.let {
                holder.bind(it, false, searchQuery, userId)
            }
            return
        }

        threads?.let { data ->
            if (holder is MessageViewHolder) {
                // Grouped with the previous message unless that one is a system message or of type 5
                val prevMessageIsPartOfGroup = if (position > 0) {
                    !PostUtils.isSystemMessage(data[position - 1]?.asJsonObject) &&
                            PostUtils.parseMessageType(PostUtils.messageType(data[position - 1]?.asJsonObject)) != 5
                } else false

                holder.bind(
                    data[position].asJsonObject,
                    prevMessageIsPartOfGroup,
                    if (currentUser == null) searchQuery else null,
                    userId
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            1 -> EmptyViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_chat_loading, parent, false
                )
            )
            3 -> CoachMessageViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_chat_thread_header, parent, false
                )
            )
            else -> MessageViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_chat_message, parent, false
                )
            )
        }
}
