package com.zenrivel.mobile.ui.social_network.feed

import com.zenrivel.mobile.repository.getCommentsCount
import com.zenrivel.mobile.repository.isLiked
import com.zenrivel.mobile.repository.getAuthor
import com.zenrivel.mobile.repository.getAvatarUrl
import com.zenrivel.mobile.repository.getLikesCount
import com.zenrivel.mobile.repository.getName
import com.zenrivel.mobile.repository.getTitle
import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.binding.BindingUtils
import com.zenrivel.mobile.ui.toggleLike
import com.zenrivel.mobile.ui.updateDimenRatio
import com.zenrivel.mobile.ui.video.playVideo
import com.zenrivel.mobile.ui.widget.ExpandableTextView
import com.zenrivel.mobile.ui.widget.WeakDrawableImageSpan
import com.zenrivel.mobile.ui.widget.YoutubePreview

abstract class PostViewHolder(
    view: View,
    private val expandable: Boolean = false
) : RecyclerView.ViewHolder(view), PostBinder {
    private val icon: AppCompatImageView? = view.findViewById(R.id.icon)
    private val time: AppCompatTextView? = view.findViewById(R.id.time)
    /**
     * Without LinkMovementMethod the ClickableSpans in the title would never receive clicks.
     */
    private val title: AppCompatTextView? = view.findViewById<AppCompatTextView>(R.id.post_title)?.apply {
        movementMethod = LinkMovementMethod.getInstance()
    }
    private val message: ExpandableTextView? = view.findViewById(R.id.message)

    private val likesLabel: AppCompatTextView? = view.findViewById(R.id.likes_label)
    private val likesIcon: AppCompatImageView? = view.findViewById(R.id.likes_icon)

    private val commentsLabel: AppCompatTextView? = view.findViewById(R.id.comments_label)

    private val imageSet = view.findViewById<ViewPager2>(R.id.image_set)
    private val imagePagerIndicator: LinearLayout? = view.findViewById(R.id.image_pager_indicator)
    private val imagePagerCounter: AppCompatTextView? = view.findViewById(R.id.image_pager_counter)
    private val youtubePreview: YoutubePreview? = view.findViewById(R.id.youtube_preview)
    /**
     * One listener per holder, registered once in init; each bind only swaps its page tag.
     */
    private val pageListener = PageChangeListener()

    init {
        imageSet?.registerOnPageChangeCallback(pageListener)
    }
    private val readMoreView: AppCompatTextView? = view.findViewById(R.id.read_more)
    /**
     * Built once per holder and reused on every bind; itemView is already set by the superclass
     * constructor here.
     */
    private val separatorSpan = createIconSpan(R.drawable.ic_angle_right)
    private val lockSpan = createIconSpan(R.drawable.ic_community_lock)
    private val pinSpan = createIconSpan(R.drawable.ic_community_thumbtack)


    @SuppressLint("SetTextI18n")
    override fun bind(item: JsonObject) {
        // Set before the pager adapter changes, so page callbacks report this post's id and not
        // the previous one's.
        pageListener.setPageTag(PostUtils.getId(item))

        item.getAuthor()?.let { authorLink ->
            icon?.let { view -> BindingUtils.setAvatar(view, authorLink.getAvatarUrl(), R.drawable.ic_profile_community_placeholder) }
            PostUtils.getId(authorLink)?.let { id ->
                icon?.setOnClickListener { onAuthorClicked(id, authorLink.getName()) }
            }
        }

        // Missing names become "", so the span covers zero characters and the mention part is
        // skipped.
        val authorName = item.getAuthor().getName() ?: ""
        val mentionedName = PostUtils.getGroup(item).getTitle() ?: ""

        title?.let { view ->
            val titleBuilder = SpannableStringBuilder()
            val authorSpan = SpannableString(authorName)
            authorSpan.setSpan(
                object : TextLinkSpan() {
                    // The author id is read again at click time; a click does nothing when the
                    // author has no id.
                    override fun onClick(view: View) {
                        val id = PostUtils.getId(item.getAuthor())
                        if (id != null) {
                            onAuthorClicked(id, authorName)
                        }
                    }
                },
                0,
                authorName.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            titleBuilder.append(authorSpan)

            // The separator, group link and lock icon appear only when the group has a non-empty
            // title.
            if (mentionedName.isNotEmpty()) {
                titleBuilder.append(separatorSpan)

                val mentionSpan = SpannableString(mentionedName)
                mentionSpan.setSpan(
                    object : TextLinkSpan() {
                        override fun onClick(widget: View) {
                            val id = PostUtils.getId(PostUtils.getGroup(item))
                            if (id != null) {
                                onMentionClicked(id, mentionedName)
                            }
                        }
                    },
                    0,
                    mentionedName.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )

                titleBuilder.append(mentionSpan)

                if (PostUtils.isPrivate(PostUtils.getGroup(item))) {
                    titleBuilder.append(lockSpan)
                }
            }

            if (PostUtils.isPinned(item)) {
                titleBuilder.append(pinSpan)
            }

            view.text = titleBuilder
        }
        val text = PostUtils.getText(item)
        if (!text.isNullOrEmpty()) {
            message?.visibility = View.VISIBLE
            // Only expandable rows whose post is not marked expanded are capped at 7 lines. The
            // base isExpanded returns true, so the cap only applies when a subclass overrides it.
            message?.maxLines = if (expandable && !isExpanded(PostUtils.getId(item))) 7 else Integer.MAX_VALUE
            message?.text = text
            // The read-more label follows the expanded state; collapsing reports the post id so
            // the subclass can record it.
            message?.setExpandListener { isExpanded ->
                readMoreView?.visibility = if (isExpanded) View.VISIBLE else View.GONE
                if (!isExpanded) {
                    PostUtils.getId(item)?.let {  id -> onTextCollapsed(id) }
                }
            }
        } else {
            message?.visibility = View.GONE
            readMoreView?.visibility = View.GONE
        }

        // Tapping read more lifts the line cap without changing the stored expanded state.
        readMoreView?.setOnClickListener {
            message?.maxLines = Integer.MAX_VALUE
        }

        PostUtils.getTimestamp(item)?.let {
            val timestamp = it.toLong()
            time?.let { view -> BindingUtils.setTimeAgo(view, timestamp) }
        }

        // Cleared first so a reused row never shows the previous post's count; a missing or zero
        // count leaves the label empty.
        likesLabel?.text = null
        item.getLikesCount()?.takeIf { it > 0 }?.let { setLikesCount(it) }

        commentsLabel?.text = null
        item.getCommentsCount()?.takeIf { it > 0 }?.let { setCommentsCount(it) }

        likesIcon?.isSelected = item.isLiked()
        // Taps on posts without an id are ignored.
        likesIcon?.setOnClickListener { button ->
            val id = PostUtils.getId(item)
            if (id != null) {
                button.toggleLike(R.animator.like_post) { onLikeToggled(id, it) }
            }
        }

        // All media views start hidden and are shown again only when the post has at least one
        // media item.
        imageSet?.visibility = View.GONE
        imagePagerCounter?.visibility = View.GONE
        imagePagerIndicator?.visibility = View.GONE
        PostUtils.getMedia(item)?.takeIf { it.size() > 0 }?.let { mediaArray ->
            imageSet?.visibility = View.VISIBLE
            imageSet?.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            imageSet?.adapter = ImagePagerAdapter(mediaArray)
            imageSet?.requestDisallowInterceptTouchEvent(true)

            // A square pager is used as soon as one image is at least as wide as it is tall
            var selectedContentItem: JsonElement? = null
            // Missing dimensions default to 1, so an item without size data counts as square and
            // forces the 1:1 layout.
            for (contentItem in mediaArray) {
                val item = contentItem?.asJsonObject
                val width = item?.let { PostUtils.getWidth(it) } ?: 1
                val height = item.let { PostUtils.getHeight(it) } ?: 1
                if (width >= height) {
                    selectedContentItem = contentItem
                    break
                }
            }

            if (selectedContentItem != null) {
                imageSet.updateDimenRatio(1, 1)
            } else {
                // Otherwise the pager takes the ratio of the image with the largest width/height
                var maxRatio = 0f
                var maxRatioContentItem: JsonElement? = null
                // Here every item is taller than wide. For example, 800x1200 (0.67) beats 600x1200
                // (0.5), so the pager keeps the widest portrait shape.
                for (contentItem in mediaArray) {
                    val itemHeight = PostUtils.getHeight(contentItem.asJsonObject)?.toFloat() ?: 1f
                    val itemWidth = PostUtils.getWidth(contentItem.asJsonObject)?.toFloat() ?: 1f
                    val ratio = itemWidth / itemHeight
                    if (maxRatioContentItem == null || maxRatio.compareTo(ratio) < 0) {
                        maxRatio = ratio
                        maxRatioContentItem = contentItem
                    }
                }

                maxRatioContentItem?.asJsonObject?.let {
                    val height = PostUtils.getHeight(it) ?: 1
                    val width =  PostUtils.getWidth(it) ?: 1

                    imageSet.updateDimenRatio(height, width)
                }
            }

            // Dots are rebuilt on each bind, one per image, and only for posts with more than one
            // image.
            imagePagerIndicator?.removeAllViews()
            if (mediaArray.size() > 1) {
                imagePagerIndicator?.visibility = View.VISIBLE
                imagePagerCounter?.visibility = View.VISIBLE
                val context = itemView.context
                val inflater = LayoutInflater.from(context)
                for (index in 0 until mediaArray.size()) {
                    imagePagerIndicator?.addView(
                        inflater.inflate(
                            R.layout.page_indicator,
                            imagePagerIndicator,
                            false
                        )
                    )
                }
                // The counter starts on the first page; onPageSelected updates it afterwards.
                imagePagerCounter?.text = "1/${mediaArray.size()}"
            }
        }

        youtubePreview?.visibility = View.GONE
        // The preview shows only when the post's video has a YouTube id.
        PostUtils.getYoutubeId(PostUtils.getVideo(item))?.let { youtubeID ->
            youtubePreview?.visibility = View.VISIBLE
            youtubePreview?.setYoutubeID(youtubeID)
            youtubePreview?.setOnClickListener {
                playVideo(itemView.context, youtubeID)
            }
        }
    }

    protected fun setCurrentPage(position: Int) {
        imageSet.setCurrentItem(position, false)
    }

    /**
     * The default is true, so the base class always shows the full text.
     */
    protected open fun isExpanded(id: String?) = true
    protected open fun onTextCollapsed(id: String) {}

    protected open fun onPageChanged(id: String, index: Int) {}
    abstract fun onLikeToggled(id: String, isLiked: Boolean)
    abstract fun onImagesClicked(images: ArrayList<String>, index: Int)
    abstract fun onAuthorClicked(id: String, name: String?)
    abstract fun onMentionClicked(id: String, name: String)

    // The icon replaces the middle character of " \r "
    private fun createIconSpan(@DrawableRes iconRes: Int): SpannableString =
        SpannableString(" \r ").apply {
            setSpan(
                WeakDrawableImageSpan(
                    itemView.context,
                    iconRes
                ),
                1,
                2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

    private fun setCommentsCount(number: Int) {
        commentsLabel?.text = number.toString()
    }

    private fun setLikesCount(number: Int) {
        likesLabel?.text = number.toString()
    }

    private class ImageViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        private val icon: AppCompatImageView = view as AppCompatImageView

        fun bindImage(item: JsonObject) {
            Glide.with(itemView)
                .load(PostUtils.getImageUrl(item))
                .into(icon)
        }
    }

    private inner class ImagePagerAdapter(
        private val mediaArray: JsonArray
    ) : RecyclerView.Adapter<ImageViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ImageViewHolder {
            val context = parent.context
            val inflater = LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.list_item_image, parent, false)
            return ImageViewHolder(
                itemView
            )
        }

        override fun getItemCount() = mediaArray.size()

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            val item = mediaArray[position].asJsonObject
            holder.bindImage(item)
            holder.itemView.setOnClickListener {
                // A missing URL becomes "" so the list indices still match the pager positions.
                val images = mediaArray.map {
                    PostUtils.getImageUrl(it.asJsonObject) ?: ""
                }
                onImagesClicked(ArrayList(images), position)
            }
        }
    }

    private inner class PageChangeListener : ViewPager2.OnPageChangeCallback() {
        private var pageTag: String? = null

        @SuppressLint("SetTextI18n")
        override fun onPageSelected(position: Int) {
            // The total comes from the indicator dots, which exist only for multi-image posts.
            val pageCount = imagePagerIndicator?.childCount ?: 0
            for (index in 0 until pageCount) {
                imagePagerIndicator?.getChildAt(index)?.apply {
                    isSelected = position == index
                }
            }
            imagePagerCounter?.text = "${position + 1}/${pageCount}"

            // onPageChanged fires only for posts that have an id.
            pageTag?.let { tag ->
                onPageChanged(tag, position)
            }
        }

        fun setPageTag(tag: String?) {
            pageTag = tag
        }
    }
    
    /**
     * Removes the underline and uses the title's text colour, so the links read as plain title
     * text.
     */
    private abstract inner class TextLinkSpan : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
            title?.let { ds.color = it.currentTextColor }
        }
    }
}
