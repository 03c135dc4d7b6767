/*
 * Lists a post followed by its comments. Row 0 shows the post and the later rows show comments,
 * with a next-page row at position 1 while more pages exist, or a no-comments row when the only
 * item is a header. getItemViewType picks each row's type from the shared feed state,
 * onCreateViewHolder builds the post and comment holders, and onBindViewHolder maps positions to
 * items. Taps, likes and long presses go to the base adapter's listener properties, and the
 * long-pressed comment's id is held here so the selection survives view recycling.
 */
package com.zenrivel.mobile.ui.social_network.post

import com.zenrivel.mobile.repository.getCommentsCount
import com.zenrivel.mobile.repository.getName
import com.zenrivel.mobile.repository.id
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.canBeSelected
import com.zenrivel.mobile.repository.itemTypeOf
import com.zenrivel.mobile.ui.onLongPress
import com.zenrivel.mobile.ui.social_network.CallbackFeedAdapter
import com.zenrivel.mobile.ui.social_network.FeedAdapter
import com.zenrivel.mobile.ui.social_network.feed.PostBinder
import com.zenrivel.mobile.ui.widget.CommunityCommentView

class PostDetailAdapter : CallbackFeedAdapter(false) {

    /**
     * Id of the long-pressed comment; each comment row compares its own id to this on every bind.
     */
    private var selectedCommentId: String? = null

    fun clearSelectedComment() {
        selectedCommentId = null
        // A full refresh rebinds every visible comment, so each row's bindSelectedState clears its
        // highlight.
        notifyDataSetChanged()
    }

    override fun createNextErrorHolder(parent: ViewGroup): FeedAdapter.RetryViewHolder =
            RetryViewHolder(inflateView(parent, R.layout.list_item_load_more_comments))

    override fun createRetryHolder(parent: ViewGroup): FeedAdapter.RetryViewHolder =
            RetryViewHolder(inflateView(parent, R.layout.list_item_load_more_comments))

    override fun createContentHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            NoCommentsViewHolder(inflateView(parent, R.layout.list_item_no_comments_yet))

    // 8 is the post itself, 7 a comment row; the other types come from the base adapter
    override fun getItemViewType(position: Int): Int = when {
        state.hasData() && position == 0 -> 8
        state.isLoading && state.data == null && state.error == null -> 1
        state.hasError() && !state.hasData() -> 2
        // A failed next page takes position 1, right under the post; every other row stays a
        // comment.
        state.hasNextError() && state.hasData() -> if (position == 1) 4 else 7
        state.hasNextPage() && state.hasData() -> when {
            position != 1 -> 7
            state.isNextLoading -> 3
            else -> 6
        }
        // Type 5 needs a data set of exactly one item whose type is header, and it applies only to
        // the row after that item.
        state.hasData() && state.count == 1 && getItemAt(0).itemTypeOf() == "header" && position == 1 -> 5
        else -> 7
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is PostBinder) when {
            position == 0 -> getItemAt(position)?.let(holder::bind)
            else -> {
                // Comments are bound in reverse of their stored order, and a next-page row at
                // position 1 shifts them by one. For example, with count 5 and no next page,
                // position 1 maps to index 4 and position 4 maps to index 1; with a next page,
                // position 2 maps to index 4.
                val index = state.count - position + if (state.hasNextPage()) 1 else 0
                getItemAt(index)?.let(holder::bind)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        7 -> CommentViewHolder(inflateView(parent, R.layout.list_item_community_comment))
        8 -> PostViewHolder(inflateView(parent, R.layout.list_item_community_post_single))
        else -> super.onCreateViewHolder(parent, viewType)
    }

    private inner class PostViewHolder(view: View) : com.zenrivel.mobile.ui.social_network.feed.PostViewHolder(view), PostBinder {

        /**
         * Nullable because the layout may lack this view, in which case the count toggle is
         * skipped.
         */
        private val commentsCountView: View? = view.findViewById(R.id.comments)

        override fun onLikeToggled(id: String, like: Boolean) {
            likeListener?.invoke(id, like)
        }

        override fun onMentionClicked(id: String, name: String?) {
            shareListener?.invoke(id, name)
        }

        override fun onImagesClicked(images: ArrayList<String>, index: Int) {
            mediaSelectListener?.invoke(images, index)
        }

        override fun onAuthorClicked(id: String, name: String?) {
            userActionListener?.invoke(id, name)
        }

        override fun bind(item: JsonObject) {
            super.bind(item)
            // A missing count counts as zero, so the comments view is hidden for both null and
            // non-positive counts.
            val commentsCount = item.getCommentsCount() ?: 0
            commentsCountView?.visibility = if (commentsCount <= 0) View.GONE else View.VISIBLE
        }
    }

    private inner class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view), PostBinder {

        /**
         * The like callback goes to reportListener with an empty first argument, the comment id
         * and the new like state.
         */
        private fun bindLikeHandler(commentId: String) {
            (itemView as? CommunityCommentView)?.setLikeListener { like ->
                reportListener?.invoke("", commentId, like)
            }
        }

        private fun bindSelectHandler(commentId: String) {
            itemView.onLongPress {
                profileClickListener?.invoke(commentId)
                // Marking the row here highlights it at once, and selectedCommentId keeps the
                // highlight when the row is rebound.
                itemView.isSelected = true
                selectedCommentId = commentId
            }
        }

        private fun bindSelectedState(selectedId: String) {
            itemView.isSelected = (selectedId == selectedCommentId)
        }

        override fun bind(item: JsonObject) {
            (itemView as? CommunityCommentView)?.apply {
                item.id?.let {
                    bindLikeHandler(it)
                    bindSelectedState(it)
                }
                if (item.canBeSelected()) {
                    item.id?.let(::bindSelectHandler)
                } else {
                    // An empty handler replaces any long-press action that a recycled row kept
                    // from a selectable comment.
                    itemView.onLongPress { }
                }
                setComment(item)
                setAvatarListener { user -> user.id?.let { userActionListener?.invoke(it, user.getName()) } }
                setReplyListener { commentClickListener?.invoke(it) }
                setMentionListener { id, name -> userActionListener?.invoke(id, name) }
            }
        }
    }

    private inner class NoCommentsViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
