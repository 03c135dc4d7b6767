/*
 * Builds the header of a group's feed: name, description, a join or leave button, a create-post
 * entry with an avatar, a lock icon and a notification toggle. Every one of these is driven by
 * flags read from the group JsonObject through PostUtils. Taps are not acted on here; they go to
 * the adapter's followListener, postClickListener and bookmarkListener with the group id or item.
 * Flags are re-read on every bind, so a recycled header takes its visibility, loading and enabled
 * state from the item it is bound to.
 */
package com.zenrivel.mobile.ui.social_network.group

import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getName
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.binding.setAvatar
import com.zenrivel.mobile.ui.iconView
import com.zenrivel.mobile.ui.social_network.CommunityFeedAdapter
import com.zenrivel.mobile.ui.social_network.feed.PostBinder
import com.zenrivel.mobile.ui.widget.LoadingActionButton

class GroupProfileAdapter : CommunityFeedAdapter() {
    private inner class GroupProfileViewHolder(view: View) : RecyclerView.ViewHolder(view), PostBinder {
        /**
         * Only its avatar is read here, for the create-post entry's icon.
         */
        private val imageLoader: UserPreferences = UserPreferences(view.context)
        private val title: AppCompatTextView? = view.findViewById(R.id.title)
        private val followButton = view.findViewById<LoadingActionButton>(R.id.follow)
        private val description: AppCompatTextView? = view.findViewById(R.id.description)
        private val createPostView = view.findViewById<View>(R.id.create_new_post)
        private val lockIcon = view.findViewById<View>(R.id.lock_icon)
        private val notificationIcon = view.findViewById<AppCompatImageView>(R.id.notification_icon)

        override fun bind(item: JsonObject) {
            title?.text = item.getName()
            description?.text = item.getDescription()

            // A hidden follow state wins over all others. Otherwise the in-progress checks come
            // before membership, so a pending join or leave shows a spinner on the accept or
            // decline background instead of a label.
            if (PostUtils.isFollowHidden(item)) {
                followButton?.visibility = View.GONE
            } else {
                followButton?.visibility = View.VISIBLE

                if (PostUtils.isJoinInProgress(item)) {
                    followButton?.run {
                        setLoading(true)
                        setBackgroundResource(R.drawable.community_accept_button_background)
                        setLoadingTint(android.R.color.white)
                    }
                } else if (PostUtils.isLeaveInProgress(item)) {
                    followButton?.run {
                        setLoading(true)
                        setBackgroundResource(R.drawable.community_decline_button_background)
                        setLoadingTint(R.color.colorPrimary)
                    }
                } else if (PostUtils.isMember(item)) {
                    followButton.run {
                        setLoading(false)
                        setText(R.string.leave_group)
                        setBackgroundResource(R.drawable.community_decline_button_background)
                        setTextAppearance(R.style.ZenriVel_Community_TextAppearance_Action_Decline)
                    }
                } else {
                    followButton.run {
                        setLoading(false)
                        setText(R.string.join_group)
                        setBackgroundResource(R.drawable.community_accept_button_background)
                        setTextAppearance(R.style.ZenriVel_Community_TextAppearance_Action_Accept)
                    }
                }
            }

            if (PostUtils.isPostingDisabled(item)) {
                createPostView?.visibility = View.GONE
            } else {
                createPostView?.visibility = View.VISIBLE
            }
            createPostView?.setOnClickListener {
                postClickListener?.invoke(item)
            }

            // The second argument is the negated membership: a non-member's tap passes true and a
            // member's tap passes false. Items without an id are ignored.
            followButton.setOnClickListener {
                PostUtils.getId(item)?.let { groupId ->
                    followListener?.invoke(groupId, !PostUtils.isMember(item))
                }
            }

            createPostView.iconView?.let { imageView ->
                imageView.setAvatar(imageLoader.avatar, R.drawable.ic_profile_community_placeholder)
            }

            lockIcon?.visibility = if (PostUtils.isLocked(item)) {
                View.VISIBLE
            } else {
                View.GONE
            }

            notificationIcon?.run {
                setImageResource(if (PostUtils.isMuted(item)) {
                    R.drawable.ic_notifications_off
                } else {
                    R.drawable.ic_notifications_on
                })
                // Only members can open the notification menu; for others the icon is disabled and
                // drawn at 40% opacity.
                isEnabled = PostUtils.isMember(item)
                alpha = if (PostUtils.isMember(item)) {
                    1f
                } else {
                    0.4f
                }

                setOnClickListener {
                    val wrapper: Context = ContextThemeWrapper(it .context, R.style.CommunityPopup)
                    val popupMenu = PopupMenu(wrapper, it)
                    // The menu offered is the opposite of the current state: a muted group gets
                    // the notify menu, an unmuted one the do-not-notify menu.
                    if (PostUtils.isMuted(item)) {
                        popupMenu.inflate(R.menu.community_notify)
                    } else {
                        popupMenu.inflate(R.menu.community_dont_notify)
                    }
                    popupMenu.setOnMenuItemClickListener { menuItem ->
                        when (menuItem.itemId) {
                            // Choosing notify passes false and choosing do-not-notify passes true
                            // to bookmarkListener, together with the group id. Both report the
                            // click as handled, while any other item returns false.
                            R.id.notify -> {
                                PostUtils.getId(item)?.let { groupId ->
                                    bookmarkListener?.invoke(groupId, false)
                                }
                                return@setOnMenuItemClickListener true
                            }
                            R.id.do_no_notify -> {
                                PostUtils.getId(item)?.let { groupId ->
                                    bookmarkListener?.invoke(groupId, true)
                                }
                                return@setOnMenuItemClickListener true
                            }
                        }
                        return@setOnMenuItemClickListener false
                    }

                    popupMenu.show()
                }
            }
        }
    }

    /**
     * The view is inflated with attachToRoot false because RecyclerView attaches item views
     * itself.
     */
    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = GroupProfileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_group_profile, parent, false))
}
