/*
 * Displays a community feed in a RecyclerView, extending CallbackFeedAdapter with a header row
 * type and a richer post row. getItemViewType turns the base post type 7 into 8 for items whose
 * itemTypeOf is "header". onCreateViewHolder builds a CommunityPostViewHolder for 7 and asks the
 * subclass for the type 8 header holder. Binding a post shows up to three comments, wires a
 * per-post popup menu and sends each user action to the listener properties of the base adapter.
 * Three adapter fields are shared by every holder: remembered pager pages per post, ids of
 * collapsed texts, and the currently selected comment.
 */
package com.zenrivel.mobile.ui.social_network

import com.zenrivel.mobile.repository.getAuthor
import com.zenrivel.mobile.repository.getName
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.itemTypeOf
import com.zenrivel.mobile.ui.onLongPress
import com.zenrivel.mobile.ui.social_network.feed.PostBinder
import com.zenrivel.mobile.ui.social_network.feed.PostViewHolder
import com.zenrivel.mobile.ui.widget.CommunityCommentView
import com.zenrivel.mobile.util.toJsonObjects
import java.util.HashMap
import java.util.HashSet

/**
 * Abstract because each subclass must supply the header row holder through createHeaderViewHolder.
 */
abstract class CommunityFeedAdapter : CallbackFeedAdapter(true) {

    /**
     * Maps post id to the last page shown in that post's pager. onPageChanged writes it and bind
     * reads it back, so a recycled row reopens on the same page.
     */
    private val scrollPositions = HashMap<String, Int>()
    /**
     * Post ids reported through onTextCollapsed, read by isExpanded.
     */
    private val seenIds = HashSet<String>()
    /**
     * Id of the comment last long-pressed with delete permission, or null for none. Every bind
     * compares it against each comment id to set the highlight.
     */
    private var selectedId: String? = null

    /**
     * Content slot shows the "no posts yet" placeholder layout.
     */
    override fun createContentHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val placeholder = LayoutInflater.from(parent.context).inflate(R.layout.list_item_no_posts_yet, parent, false)
        return FeedAdapter.PlaceholderViewHolder(placeholder)
    }

    // View type 7 is a community post, 8 is a header row
    override fun getItemViewType(position: Int): Int {
        var result = super.getItemViewType(position)
        // Only a base type of 7 triggers the item lookup. For example, 7 with itemTypeOf "header"
        // becomes 8, while a null item or any other type stays 7.
        if (result == 7) {
            val post = getItemAt(position)
            when (post?.itemTypeOf()) {
                "header" -> {
                    result = 8
                }
                else -> {
                }
            }
        }
        return result
    }

    /**
     * Called only for view type 8 from onCreateViewHolder.
     */
    abstract fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The base binding runs first, then PostBinder holders also receive the item. A null item
        // skips that second step.
        super.onBindViewHolder(holder, position)
        if (holder is PostBinder) {
            getItemAt(position)?.let { holder.bind(it) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            7 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_community_post, parent, false)
                CommunityPostViewHolder(view)
            }
            8 -> {
                createHeaderViewHolder(parent)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * A full refresh is needed so every visible comment rebinds and recomputes isSelected against
     * the cleared id.
     */
    fun resetSelection() {
        this.selectedId = null
        notifyDataSetChanged()
    }

    inner class CommunityPostViewHolder(itemView: View) : PostViewHolder(itemView, true), PostBinder {
        /**
         * The layout has three fixed comment slots. They are nullable, so each use is guarded.
         */
        private val firstComment: CommunityCommentView? = itemView.findViewById(R.id.first_comment)
        private val secondComment: CommunityCommentView? = itemView.findViewById(R.id.second_comment)
        private val thirdComment: CommunityCommentView? = itemView.findViewById(R.id.third_comment)
        private val commentsContainer: LinearLayout? = itemView.findViewById(R.id.comments)
        private val moreButton: View? = itemView.findViewById(R.id.more)
        private val commentsIcon: AppCompatImageView? = itemView.findViewById(R.id.comments_icon)

        override fun isExpanded(postId: String?): Boolean {
            // True when the id is in seenIds, and also when the post has no id.
            return postId?.let { seenIds.contains(it) } ?: true
        }

        override fun bind(post: JsonObject) {
            super.bind(post)
            val comments = PostUtils.getComments(post)
            // When the post has no comments array, the container's visibility is left as it was.
            if (comments != null) {
                if (comments.size() == 0) {
                    commentsContainer?.visibility = View.GONE
                } else {
                    commentsContainer?.visibility = View.VISIBLE
                    // Hides all slots first so a recycled row does not keep showing comments from
                    // an earlier post when this post has fewer than three.
                    listOf(firstComment, secondComment, thirdComment).forEach(fun (component: CommunityCommentView?) {
                        component?.visibility = View.GONE
                    })
                    // take(3) zipped with the three slots pairs comments in order. With two
                    // comments, only the first and second slots become visible again.
                    comments.toJsonObjects().take(3).zip(listOf(firstComment, secondComment, thirdComment)).forEach(fun(comment: Pair<JsonObject?, CommunityCommentView?>) {
                        // Because this is an anonymous function, return skips only the current
                        // comment.
                        val view = comment.second ?: return
                        view.visibility = View.VISIBLE
                        val json = comment.first ?: return

                        view.setComment(json)
                        view.setAvatarListener {
                            PostUtils.getId(it)?.let { id -> onAuthorClicked(id, PostUtils.getName(it)) }
                        }
                        // If the post or the comment lacks an id, the like, long-press, reply and
                        // mention listeners and the highlight are not set for this slot.
                        val postId = PostUtils.getId(post) ?: return
                        val commentId = PostUtils.getId(json) ?: return
                        view.setLikeListener {
                            reportListener?.invoke(postId, commentId, it)
                        }
                        view.onLongPress {
                            // Only comments that can be deleted react. The comment id goes to
                            // profileClickListener and becomes the selected id.
                            if (PostUtils.canDelete(json)) {
                                profileClickListener?.invoke(commentId)
                                view.isSelected = true
                                selectedId = commentId
                            }
                        }
                        view.setReplyListener {
                            topicClickListener?.invoke(postId)
                        }
                        view.setMentionListener { id, name ->
                            userActionListener?.invoke(id, name)
                        }
                        // Reapplies the highlight after a rebind, so only the slot whose id
                        // matches selectedId shows as selected.
                        view.isSelected = (commentId == selectedId)
                    })
                }
            }
            PostUtils.getId(post)?.let { postId ->
                itemView.setOnClickListener {
                    topicClickListener?.invoke(postId)
                }
            }
            moreButton?.setOnClickListener {
                // The popup is rebuilt on each tap. The "see" entries appear only when the author
                // or group has a name, and the edit and delete menus appear only when the post
                // allows them.
                val contextThemeWrapper = ContextThemeWrapper(it.context, R.style.CommunityPopup)
                val popup = PopupMenu(contextThemeWrapper, it)
                post.getAuthor()?.let { user ->
                    user.getName()?.let { userName ->
                        popup.menu.add(0, R.id.see_user, 0, HtmlCompat.fromHtml(itemView.context.getString(R.string.community_see_format_string, userName), HtmlCompat.FROM_HTML_MODE_COMPACT))
                    }
                }
                PostUtils.getGroup(post).let { group ->
                    PostUtils.getGroupName(group)?.let { groupName ->
                        popup.menu.add(0, R.id.see_group, 0, HtmlCompat.fromHtml(itemView.context.getString(R.string.community_see_format_string, groupName), HtmlCompat.FROM_HTML_MODE_COMPACT))
                    }
                }
                if (PostUtils.canEdit(post)) {
                    popup.inflate(R.menu.community_post_edit)
                }
                if (PostUtils.canDelete(post)) {
                    popup.inflate(R.menu.community_post_delete)
                }
                popup.setOnMenuItemClickListener {
                    // Each handled item returns true to consume the click. Edit passes the whole
                    // post to groupClickListener, and delete passes its id to linkClickListener.
                    when (it.itemId) {
                        R.id.edit -> {
                            groupClickListener?.invoke(post)
                            true
                        }
                        R.id.delete -> {
                            PostUtils.getId(post)?.let { id ->
                                linkClickListener?.invoke(id)
                            }
                            true
                        }
                        R.id.see_group -> {
                            // The group and author are looked up again here, at click time. The
                            // user entry sends an empty string when the name is null.
                            PostUtils.getId(PostUtils.getGroup(post))?.let { id ->
                                shareListener?.invoke(id, PostUtils.getGroupName(PostUtils.getGroup(post)))
                            }
                            true
                        }
                        R.id.see_user -> {
                            PostUtils.getId(post.getAuthor())?.let { id ->
                                userActionListener?.invoke(id, post.getAuthor().getName() ?: "")
                            }
                            true
                        }
                        else -> false
                    }
                }
                popup.show()
            }
            // Posts with no remembered page start at page 0.
            PostUtils.getId(post)?.let { id ->
                setCurrentPage(scrollPositions[id] ?: 0)
            }
            PostUtils.getId(post)?.let { id ->
                commentsIcon?.setOnClickListener {
                    topicClickListener?.invoke(id)
                }
            }
        }
        override fun onPageChanged(postId: String, page: Int) {
            super.onPageChanged(postId, page)
            // The superclass call runs first, then the page is stored for the next bind of this
            // post.
            scrollPositions[postId] = page
        }
        override fun onLikeToggled(postId: String, liked: Boolean) {
            likeListener?.invoke(postId, liked)
        }
        /**
         * Mentions inside the post body go to shareListener, while mentions inside comments go to
         * userActionListener.
         */
        override fun onMentionClicked(id: String, username: String?) {
            shareListener?.invoke(id, username)
        }
        override fun onImagesClicked(images: ArrayList<String>, position: Int) {
            mediaSelectListener?.invoke(images, position)
        }
        override fun onAuthorClicked(userId: String, userName: String?) {
            userActionListener?.invoke(userId, userName)
        }
        override fun onTextCollapsed(postId: String) {
            // After this call, isExpanded returns true for the post on later binds.
            seenIds.add(postId)
        }
    }
}
