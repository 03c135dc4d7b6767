/*
 * Shows a list of groups where each row holds the group name and a summary line of participant
 * count and posts-and-comments count. Tapping a row passes the group's id and name to
 * shareListener. onCreateViewHolder builds a GroupViewHolder for view type 7 and hands every other
 * type to the base adapter. onBindViewHolder lets the base bind first, then fills group rows from
 * the JsonObject at that position. The empty state uses a placeholder holder built from the
 * no-data layout.
 */
package com.zenrivel.mobile.ui.social_network.group

import com.zenrivel.mobile.repository.getName
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.social_network.CallbackFeedAdapter
import com.zenrivel.mobile.ui.social_network.FeedAdapter
import com.zenrivel.mobile.ui.widget.WeakDrawableImageSpan

class GroupListAdapter : CallbackFeedAdapter(true) {

    private inner class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<AppCompatTextView>(R.id.title)
        private val postsAndCommentsCount = view.findViewById<AppCompatTextView>(R.id.posts_and_comments_count)

        // The middle character is replaced by the drawable
        private fun createDotSpan(@DrawableRes drawableResId: Int): SpannableString {
            // The span covers only index 1, the carriage return, so the two spaces stay as padding
            // on either side of the drawable; being exclusive at both ends, it does not grow over
            // text appended after it.
            return SpannableString(" \r ").apply {
                setSpan(
                    WeakDrawableImageSpan(
                        itemView.context,
                        drawableResId
                    ),
                    1,
                    2,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        fun bind(item: JsonObject) {
            title?.text = item.getName()

            itemView.setOnClickListener {
                // Rows without an id do nothing on click, and a missing name is sent as an empty
                // string.
                PostUtils.getId(item)?.also {
                    shareListener?.invoke(it, item.getName() ?: "")
                }
            }

            PostUtils.getParticipantsCount(item).also { groupsCount ->
                postsAndCommentsCount?.text = SpannableStringBuilder().also {
                    // With no participant count, both the count text and the separator dot are
                    // left out, so the line holds only the posts-and-comments text.
                    if (groupsCount != null) {
                        it.append(itemView.context.resources.getQuantityString(
                            R.plurals.participants,
                            groupsCount,
                            groupsCount
                        ))
                    }

                    if (groupsCount != null) {
                        it.append(createDotSpan(R.drawable.ic_dot))
                    }

                    // A missing posts-and-comments count is shown as 0 rather than dropped.
                    it.append(itemView.context.getString(R.string.post_and_comments_format_string, PostUtils.getPostsAndCommentsCount(item) ?: 0))
                }
            }
        }
    }

    override fun createContentHolder(parent: ViewGroup): RecyclerView.ViewHolder = FeedAdapter.PlaceholderViewHolder(inflateView(parent, R.layout.list_item_comminity_no_data))

    // View type 7 is a group row
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        7 -> GroupViewHolder(inflateView(parent, R.layout.list_item_community_group))
        else -> super.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Other holder types get only the base binding, and a group row with no item at this
        // position keeps whatever the base left in it.
        if (holder is GroupViewHolder) {
            getItemAt(position)?.let { holder.bind(it) }
        }
    }
}
