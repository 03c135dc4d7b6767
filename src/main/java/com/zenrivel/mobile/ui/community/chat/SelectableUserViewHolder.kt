/*
 * Binds one user JSON object to a list row showing the username, an online or offline dot, a
 * checkbox state and the avatar with a default image. Each view lookup may be null, and bind skips
 * any view the layout lacks.
 */
package com.zenrivel.mobile.ui.community.chat

import com.zenrivel.mobile.repository.getUsername
import com.zenrivel.mobile.repository.getAvatarUrl
import com.zenrivel.mobile.repository.online
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.binding.setAvatar

class SelectableUserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val iconView =
    view.findViewById<ImageView>(R.id.icon)

    private val titleView =
    view.findViewById<TextView>(R.id.title)

    private val statusView =
    view.findViewById<ImageView>(R.id.status)

    private val checkboxView =
    view.findViewById<ImageView>(R.id.checkbox)

    fun bind(item: JsonObject) {
        titleView?.text = item.getUsername()
        statusView?.apply {
            setImageResource(
                if (item.online) R.drawable.online_dot
                else R.drawable.offline_dot
            )
        }
        checkboxView?.apply {
            // Comparing with true leaves the checkbox unselected unless isSelected gives exactly
            // true, for example when the result is false or null.
            isSelected = PostUtils.isSelected(item) == true
        }
        iconView?.apply {
            setAvatar(item.getAvatarUrl(), R.drawable.ic_avatar)
        }
    }
}
