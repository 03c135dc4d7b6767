/*
 * Shows one community comment held in a Gson JsonObject: the author's avatar, a message made of
 * the bold author name, an optional tappable @mention of the user being replied to, and the
 * comment text with links, plus time, like and reply controls. setComment fills every child and
 * sets its click handlers each time it is called. The four set…Listener methods only store
 * callbacks, and those handlers read them when a click happens, so listeners can be set before or
 * after setComment. A pending comment shows a pending marker in place of the time, like and reply
 * controls.
 */
package com.zenrivel.mobile.ui.widget

import com.zenrivel.mobile.repository.isLiked
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.util.LinkifyCompat
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.getAuthor
import com.zenrivel.mobile.repository.getAvatarUrl
import com.zenrivel.mobile.repository.getCreatedAt
import com.zenrivel.mobile.repository.getLikesCount
import com.zenrivel.mobile.repository.mentionUserId
import com.zenrivel.mobile.repository.getName
import com.zenrivel.mobile.repository.getReplyTo
import com.zenrivel.mobile.repository.text
import com.zenrivel.mobile.repository.isPending
import com.zenrivel.mobile.ui.toggleLike
import com.zenrivel.mobile.ui.binding.setAvatar
import com.zenrivel.mobile.ui.binding.setTimeAgo
import com.google.gson.JsonObject

/**
 * Only the XML constructor exists, so the view must be created from a layout; init then inflates
 * its children into it.
 */
class CommunityCommentView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    /**
     * These are looked up on first use, after init has inflated the layout, and are nullable so a
     * layout without one of these ids just skips that part.
     */
    private val iconView: AppCompatImageView? by lazy { findViewById(R.id.community_comment_icon) }
    private val messageView: AppCompatTextView? by lazy { findViewById(R.id.community_comment_message) }
    private val timeView: AppCompatTextView? by lazy { findViewById(R.id.community_comment_time) }
    private val likesCountView: AppCompatTextView? by lazy { findViewById(R.id.community_comment_likes_count) }
    private val likeView: AppCompatImageView? by lazy { findViewById(R.id.community_comment_like) }
    private val pendingView: View? by lazy { findViewById(R.id.community_comment_pending) }
    private val replyView: View? by lazy { findViewById(R.id.community_comment_reply) }
    /**
     * All listeners start null, and a click before one is set does nothing.
     */
    private var avatarListener: ((JsonObject) -> Unit)? = null
    private var likeListener: ((Boolean) -> Unit)? = null
    private var replyListener: ((JsonObject) -> Unit)? = null
    private var mentionListener: ((userId: String, name: String?) -> Unit)? = null
    init {
        inflate(context, R.layout.community_comment_layout, this)
    }

    fun setComment(comment: JsonObject) {
        iconView?.setAvatar(comment.getAuthor().getAvatarUrl(), R.drawable.ic_profile_community_placeholder)
        // A tap on the avatar passes the author object to the avatar listener; a comment without
        // an author gets no avatar handler here.
        comment.getAuthor()?.let { usr -> iconView?.setOnClickListener { avatarListener?.invoke(usr) } }
        // With no name, the bold span below covers zero characters.
        val authorName = comment.getAuthor().getName() ?: ""
        // A touch on the mention or a link goes to its span; any other touch is left to the row, so
        // its long press still selects the comment.
        messageView?.setOnTouchListener { view, event ->
            val offset = (view as AppCompatTextView).getOffsetForPosition(event.x, event.y)
            // Finds the first ClickableSpan under the touched character offset, if any.
            val span = (view.text as? Spanned)?.getSpans(offset, offset, ClickableSpan::class.java)?.firstOrNull()
            // The span fires only on ACTION_UP, but returning true from ACTION_DOWN onward is what
            // lets that ACTION_UP reach this listener.
            if (event.action == MotionEvent.ACTION_UP) span?.onClick(view)
            span != null
        }
        // The three pieces join into one line: author "Ann", reply to "Bob" and text "hi" give
        // "Ann @Bob hi", with "Ann" bold and " @Bob" tappable; without a reply it is "Ann hi".
        messageView?.text = TextUtils.concat(
            SpannableStringBuilder(authorName).apply { setSpan(StyleSpan(Typeface.BOLD), 0, authorName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) },
            comment.getReplyTo()?.let { replyTo ->
                SpannableStringBuilder(" @${replyTo.getName()}").apply {
                    // The span covers the whole " @name" piece, leading space included.
                    setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // Nothing fires when the replied-to object has no user id; the name
                            // may be null.
                            replyTo.mentionUserId?.let {
                                mentionListener?.invoke(it, replyTo.getName())
                            }
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            // Keeps the link colour from super but drops the underline.
                            ds.isUnderlineText = false
                        }
                    }, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            } ?: SpannableStringBuilder(""),
            SpannableStringBuilder(" ${comment.text}").also { LinkifyCompat.addLinks(it, 15) }
        )
        if (comment.isPending()) {
            pendingView?.visibility = View.VISIBLE
            timeView?.visibility = View.GONE
            likeView?.visibility = View.GONE
            likesCountView?.visibility = View.GONE
            replyView?.visibility = View.GONE
        } else {
            pendingView?.visibility = View.GONE
            timeView?.visibility = View.VISIBLE
            likeView?.visibility = View.VISIBLE
            replyView?.visibility = View.VISIBLE
            likesCountView?.visibility = View.VISIBLE
        }
        // The time is set only when the comment has a creation date.
        comment.getCreatedAt()?.let { createdAt -> timeView?.setTimeAgo(createdAt) }
        // A count of 3 gives the plural "likes" string for 3; null or 0 leaves the text null.
        likesCountView?.text = comment.getLikesCount()?.takeIf { it > 0 }?.let { resources.getQuantityString(R.plurals.likes, it, it) }
        // This runs after the pending branch, so it has the last word on the count's visibility:
        // shown only for a count above zero.
        likesCountView?.visibility = if ((comment.getLikesCount() ?: 0) > 0) View.VISIBLE else View.GONE
        likeView?.isSelected = comment.isLiked()
        likeView?.setOnClickListener {
            // toggleLike gets the animator and a callback, which passes the resulting liked state
            // on to the like listener.
            it.toggleLike(R.animator.like_comment) { liked ->
                likeListener?.invoke(liked)
            }
        }
        // An empty handler still makes the row clickable, so it can take presses itself.
        setOnClickListener { }
        replyView?.setOnClickListener {
            replyListener?.invoke(comment)
        }
    }

    // Selecting the row must not change the like button's own selected state.
    override fun setSelected(selected: Boolean) {
        // super.setSelected passes the state down to the children, so the like button's own state
        // is saved first and put back afterward.
        val likeSelected = likeView?.isSelected ?: false
        super.setSelected(selected)
        likeView?.isSelected = likeSelected
    }

    fun setAvatarListener(listener: ((JsonObject) -> Unit)) {
        this.avatarListener = listener
    }

    fun setLikeListener(listener: ((Boolean) -> Unit)) {
        this.likeListener = listener
    }

    fun setReplyListener(listener: ((JsonObject) -> Unit)) {
        this.replyListener = listener
    }

    fun setMentionListener(listener: ((String, String?) -> Unit)) {
        this.mentionListener = listener
    }
}
