/*
 * Renders activity notifications, each a JsonObject, as list rows on top of CallbackFeedAdapter.
 * Rows of view type 7 get a NotificationViewHolder, and every other view type stays with the base
 * adapter. Binding bolds the author's name inside the message and fills in the avatar, relative
 * time and an optional media image. Avatar taps go to userActionListener and row taps go to
 * topicClickListener, both inherited from the base adapter.
 */
package com.zenrivel.mobile.ui.social_network.activity

import com.zenrivel.mobile.repository.getDisplayName
import com.zenrivel.mobile.repository.getMediaUrl
import com.zenrivel.mobile.repository.payload
import com.zenrivel.mobile.repository.getPostId
import com.zenrivel.mobile.repository.id
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.bumptech.glide.Glide
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.author
import com.zenrivel.mobile.repository.avatarUrl
import com.zenrivel.mobile.repository.createdAt
import com.zenrivel.mobile.repository.messageText
import com.zenrivel.mobile.repository.payload
import com.zenrivel.mobile.repository.getPostId
import com.zenrivel.mobile.repository.id
import com.zenrivel.mobile.ui.binding.setAvatar
import com.zenrivel.mobile.ui.binding.setTimeAgo
import com.zenrivel.mobile.ui.social_network.CallbackFeedAdapter
import com.zenrivel.mobile.ui.social_network.FeedAdapter

class NotificationAdapter : CallbackFeedAdapter(true) {
    /**
     * The content slot is filled with a placeholder row that uses the no-activities layout.
     */
    override fun createContentHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return FeedAdapter.PlaceholderViewHolder(inflateView(parent, R.layout.list_item_no_activities))
    }

    /**
     * The base adapter binds first, then this override fills only notification rows, skipping the
     * row when getItemAt returns null for position i.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        super.onBindViewHolder(holder, i)
        when (holder) {
            is NotificationViewHolder -> {
                val it = getItemAt(i)
                if (it != null) {
                    holder.bind(it)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // view type of a notification item
            7 -> NotificationViewHolder(inflateView(parent, R.layout.list_item_notification))
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: AppCompatImageView? = view.findViewById(R.id.icon)
        private val message: AppCompatTextView? = view.findViewById(R.id.message)
        private val time: AppCompatTextView? = view.findViewById(R.id.time)
        private val mediaView = view.findViewById<AppCompatImageView>(R.id.media_image)

        fun bind(item: JsonObject) {
            val text = item.messageText()
            val name = item.payload.author().getDisplayName()
            // Position of "@name" in the message, or null when the name or text is null or the
            // mention is absent (indexOf gives -1, which takeIf drops). For "Hi @Ann liked" and
            // name "Ann", index is 3.
            val index = name?.let { text?.indexOf("@$it") }?.takeIf { it >= 0 }
            if (index == null) {
                message?.text = text
            } else {
                // drop the "@" and show the mentioned name in bold
                val spannableString = text?.removeRange(index, index + 1)?.let { SpannableString(it) }
                val highlightText = StyleSpan(Typeface.BOLD)
                // Removing one character keeps the name at the same index, so "Hi Ann liked" gets
                // bold over 3..6, covering "Ann"; a missing name gives an empty span.
                spannableString?.setSpan(
                    highlightText,
                    index,
                    index + (item.payload.author().getDisplayName()?.length ?: 0),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                message?.text = spannableString
            }
            val avatar = item.payload.author().avatarUrl()
            // setAvatar receives the author's avatar URL together with the community placeholder
            // drawable.
            icon?.let { it.setAvatar(avatar, R.drawable.ic_profile_community_placeholder) }
            val userId = item.payload.author().id

            // The avatar tap hands the author's id and display name to userActionListener, and it
            // is wired only when the id exists.
            if (userId != null) {
                icon?.setOnClickListener { userActionListener?.invoke(userId, item.payload.author().getDisplayName()) }
            }

            item.createdAt()?.let { timestamp -> time?.let { it.setTimeAgo(timestamp) } }
            val media = item.payload.getMediaUrl()
            // Visibility is set in both branches so that a row whose payload has no media URL
            // hides the image; with a URL, Glide loads it into mediaView.
            if (media == null) {
                mediaView.visibility = View.GONE
            } else {
                mediaView.visibility = View.VISIBLE
                Glide.with(itemView).load(media).into(mediaView)
            }
            // A row tap passes the payload's post id to topicClickListener; without a post id the
            // tap does nothing.
            itemView.setOnClickListener { item.payload.getPostId()?.let { topicClickListener?.invoke(it) } }
        }
    }
}
