/*
 * Lists users from a JSON array, showing one loading placeholder while the array is null, and
 * reports a tapped user through the constructor's callback. Assigning users redraws the whole
 * list; rows are either the single placeholder or user rows, never mixed.
 */
package com.zenrivel.mobile.ui.community.chat

import com.zenrivel.mobile.repository.getUsername
import com.zenrivel.mobile.repository.getAvatarUrl
import com.zenrivel.mobile.repository.online
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.binding.setAvatar

class UserListAdapter(
    private val selectionListener: (JsonObject) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var users: JsonArray? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Null users give one placeholder row; an empty array gives no rows at all, and 3 users give 3
     * rows.
     */
    override fun getItemCount(): Int = users?.size() ?: 1

    // 1: loading placeholder, 2: user
    override fun getItemViewType(position: Int): Int = users?.let { 2 } ?: 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UserViewHolder) {
            users?.get(position)?.asJsonObject?.let { user ->
                holder.bind(user)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            // Type 1 only occurs while users is null, at position 0.
            1 -> PlaceholderViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_users_loading, parent, false
                )
            )
            else -> UserViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_chat_user, parent, false
                )
            )
        }

    /**
     * Inner so each row can reach the adapter's selectionListener.
     */
    inner class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val iconView =
                view.findViewById<ImageView>(R.id.icon)

        private val titleView =
                view.findViewById<TextView>(R.id.title)

        private val statusView =
                view.findViewById<ImageView>(R.id.status)

        fun bind(item: JsonObject) {
            titleView?.text = item.getUsername()
            statusView?.apply {
                setImageResource(
                    if (item.online) R.drawable.online_dot
                    else R.drawable.offline_dot
                )
            }
            // The listener is reset on every bind, so a recycled row reports the user it currently
            // shows.
            itemView.setOnClickListener {
                selectionListener.invoke(item)
            }
            iconView?.apply {
                setAvatar(item.getAvatarUrl(), R.drawable.ic_avatar)
            }
        }
    }
}
