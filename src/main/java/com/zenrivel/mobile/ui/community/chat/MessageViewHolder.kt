/*
 * Binds one chat message JSON object into a row: the online dot, the author or an anonymous label,
 * the body with highlighted mentions, the time, the reply count, the thread header, the date
 * separator and the background. Each view is looked up with findViewById and used through safe
 * calls, so a layout without some of these ids still binds, and the missing parts are skipped.
 * CoachMessageViewHolder extends bind. When a thread name is given, tapping the row opens that
 * thread through ChatLauncher.
 */
package com.zenrivel.mobile.ui.community.chat

import com.zenrivel.mobile.repository.getDisplayName
import android.text.Spanned
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.body
import com.zenrivel.mobile.repository.isAnonymous
import com.zenrivel.mobile.repository.showDate
import com.zenrivel.mobile.repository.online
import com.zenrivel.mobile.repository.mentionEnd
import com.zenrivel.mobile.repository.mentionStart
import com.zenrivel.mobile.repository.mentionUserId
import com.zenrivel.mobile.repository.mentions
import com.zenrivel.mobile.repository.replyCount
import com.zenrivel.mobile.repository.threadId
import com.zenrivel.mobile.repository.threadTitle
import com.zenrivel.mobile.repository.timestamp
import com.zenrivel.mobile.repository.user
import com.zenrivel.mobile.repository.userType
import com.zenrivel.mobile.util.formatFullDate
import com.zenrivel.mobile.util.toJsonObjects
import java.util.Date

open class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val header = view.findViewById<TextView>(R.id.header)
    private val status = view.findViewById<ImageView>(R.id.status)
    private val title = view.findViewById<TextView>(R.id.title)
    private val time = view.findViewById<TextView>(R.id.time)
    private val message = view.findViewById<TextView>(R.id.message)
    private val replies = view.findViewById<View>(R.id.replies)
    private val repliesCount = view.findViewById<TextView>(R.id.replies_count)
    private val divider = view.findViewById<View>(R.id.divider)
    private val messageLayout = view.findViewById<View>(R.id.message_layout)
    private val date = view.findViewById<TextView>(R.id.date)

    open fun bind(
        item: JsonObject,
        showTopLine: Boolean,
        currentThreadName: String?,
        userId: String
    ) {
        // An anonymous message shows the offline dot even when its user is online.
        status?.setImageResource(
            if (item.user.online && !item.isAnonymous) {
                R.drawable.online_dot
            } else {
                R.drawable.offline_dot
            }
        )
        title?.text =
            if (item.isAnonymous) {
                itemView.resources.getString(R.string.anonymous)
            } else {
                item.user.getDisplayName()
            }
        // Mention offsets are character indexes into body, and setSpan throws if they fall outside
        // it.
        message?.text = SpannableString(item.body).apply {
            val mentions = item.mentions
            if (mentions != null) {
                // Highlight mentions, using a distinct background for the current user
                mentions.toJsonObjects()?.forEach { mention ->
                    val backgroundColor =
                        ContextCompat.getColor(
                            itemView.context,
                            if (mention.mentionUserId == userId) {
                                R.color.mention_background_user
                            } else {
                                R.color.mention_background_other
                            }
                        )
                    // A missing offset defaults to 0, so a mention with neither offset gets an
                    // empty span at 0.
                    val mentionStart = mention.mentionStart ?: 0
                    val mentionEnd = mention.mentionEnd ?: 0
                    setSpan(
                        BackgroundColorSpan(backgroundColor),
                        mentionStart,
                        mentionEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // Every mention gets the same text colour; only the background depends on
                    // whether the mention targets userId.
                    val textColor = ContextCompat.getColor(itemView.context, R.color.color_user)
                    setSpan(
                        ForegroundColorSpan(textColor),
                        mentionStart,
                        mentionEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
        // Date treats timestamp as epoch milliseconds; without a timestamp, the time text is set
        // to null.
        time?.text = item.timestamp?.let {
            ChatTimeFormats.timeFormat.format(Date(it))
        }
        // A missing count becomes 0, which hides the replies block. The plural text is still set:
        // for example, 3 picks the quantity string for 3 with 3 inserted.
        val repliesCountValue = item.replyCount ?: 0
        replies?.visibility =
            if (repliesCountValue > 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
        repliesCount?.text =
            itemView.resources.getQuantityString(
                R.plurals.replies, repliesCountValue, repliesCountValue
            )
        // With a thread name, tapping the message opens the message's own thread; without one, the
        // layout is made non-clickable.
        if (currentThreadName != null) {
            messageLayout?.setOnClickListener {
                ChatLauncher.showChat(itemView.context, item.threadId, item.threadTitle)
            }
        } else {
            messageLayout?.isClickable = false
        }
        header?.text = itemView.resources.getString(R.string.thread_in, currentThreadName)

        // showDate controls the date separator here and also the coach background shape below.
        date?.visibility = if (item.showDate) {
            View.VISIBLE
        } else {
            View.GONE
        }
        date?.text = item.timestamp?.let { formatFullDate(it) }
        // INVISIBLE keeps the divider's space, so the row height stays the same whether or not the
        // line shows.
        divider?.visibility = if (showTopLine) View.VISIBLE else View.INVISIBLE
        val userType = item.user.userType
        // For userType 5 the divider is always hidden. The background is picked from
        // showDate and showTopLine: last with top line gives bottom, last alone gives plain,
        // otherwise top_bottom or top.
        if (userType != null && userType == 5) {
            // This overrides the divider visibility set just above, so these two steps must stay
            // in this order.
            divider?.visibility = View.INVISIBLE
            messageLayout?.setBackgroundResource(
                if (item.showDate) {
                    if (showTopLine) {
                        R.drawable.coach_message_background_bottom
                    } else {
                        R.drawable.coach_message_background
                    }
                } else {
                    if (showTopLine) {
                        R.drawable.coach_message_background_top_bottom
                    } else {
                        R.drawable.coach_message_background_top
                    }
                }
            )
        } else {
            // Other user types reset to the default rounded selectable background, which also
            // removes a coach background left on a recycled holder.
            messageLayout?.setBackgroundResource(R.drawable.selectable_item_background_dark_round_5dp)
        }
    }
}
