package com.zenrivel.mobile.ui.social_network.user

import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getBio
import com.zenrivel.mobile.repository.getUsername
import com.zenrivel.mobile.repository.getWebSite
import com.zenrivel.mobile.repository.id
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import core.backend.chat.ChatMessage
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.avatarUrl
import com.zenrivel.mobile.repository.canCreatePost
import com.zenrivel.mobile.repository.getFirstTopSaboteur
import com.zenrivel.mobile.repository.fullName
import com.zenrivel.mobile.repository.hasRequestedFollow
import com.zenrivel.mobile.repository.isCurrentUser
import com.zenrivel.mobile.repository.isFollowLoading
import com.zenrivel.mobile.repository.isFollowed
import com.zenrivel.mobile.repository.isNotificationsMuted
import com.zenrivel.mobile.repository.isUnfollowLoading
import com.zenrivel.mobile.repository.getSecondTopSaboteur
import com.zenrivel.mobile.ui.binding.setAvatar
import com.zenrivel.mobile.ui.social_network.CommunityFeedAdapter
import com.zenrivel.mobile.ui.social_network.feed.PostBinder
import com.zenrivel.mobile.ui.widget.LoadingActionButton

/**
 * Shows the user profile as the feed's header row, with the post list handled by
 * CommunityFeedAdapter.
 */
class CommunityUserAdapter : CommunityFeedAdapter() {

    /**
     * Every view lookup is nullable and used with ?., so a layout without one of these ids still
     * binds the rest.
     */
    private inner class UserViewHolder(
            view: View
    ) : RecyclerView.ViewHolder(view), PostBinder {

        private val icon: AppCompatImageView? = view.findViewById(R.id.icon)
        private val title: AppCompatTextView? = view.findViewById(R.id.title)
        private val followButton: LoadingActionButton? = view.findViewById(R.id.follow)
        private val bio: AppCompatTextView? = view.findViewById(R.id.bio)
        private val website: AppCompatTextView? = view.findViewById(R.id.website)
        private val firstSaboteurIcon: AppCompatImageView? = view.findViewById(R.id.first_top_saboteur_icon)
        private val secondSaboteurIcon: AppCompatImageView? = view.findViewById(R.id.second_top_saboteur_icon)
        private val notificationIcon: AppCompatImageView? = view.findViewById(R.id.notification_icon)

        private val createPostButton: View? = view.findViewById(R.id.create_new_post)
        private val userIcon: AppCompatImageView? = view.findViewById(R.id.user_icon)

        // Maps a saboteur key to its icon; 0 clears the image for unknown keys.
        private fun saboteurIconResource(saboteur: String?): Int {
            return when (saboteur) {
                "controller" -> R.drawable.ic_saboteur_controller
                "victim" -> R.drawable.ic_saboteur_victim
                "hyper_rational" -> R.drawable.ic_saboteur_hyper_rational
                "judge" -> R.drawable.ic_saboteur_judge
                "stickler" -> R.drawable.ic_saboteur_stickler
                "pleaser" -> R.drawable.ic_saboteur_pleaser
                "avoider" -> R.drawable.ic_saboteur_avoider
                "hyper_achiever" -> R.drawable.ic_saboteur_hyper_achiever
                "hyper_vigilant" -> R.drawable.ic_saboteur_hyper_vigilant
                "restless" -> R.drawable.ic_saboteur_restless
                else -> 0
            }
        }

        override fun bind(post: ChatMessage) {
            val userId = post.avatarUrl()
            icon?.apply { setAvatar(userId, R.drawable.ic_profile_community_placeholder) }
            if (post.isCurrentUser() && post.canCreatePost()) {
                createPostButton?.visibility = View.VISIBLE
            } else {
                createPostButton?.visibility = View.GONE
            }
            // Checks the visibility set just above, so the avatar and listener are only set when
            // the button shows. A gone button can keep an earlier listener but cannot be clicked.
            if (createPostButton?.visibility == View.VISIBLE) {
                userIcon?.setAvatar(post.avatarUrl(), R.drawable.ic_profile_community_placeholder)
                createPostButton?.setOnClickListener {
                    createPostAction?.invoke(null)
                }
            }

            title?.apply {
                // Falls back to the username only when the full name is null, not when it is
                // empty.
                text = post.fullName() ?: post.getUsername()
            }
            bio?.apply {
                text = post.getBio()
                // Reads back the text just set, so a null or empty biography hides the row.
                visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            website?.apply {
                text = post.getWebSite()
                visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

            // The order of the branches matters: the current user's own profile wins over
            // everything, and a pending request beats the follow state. Each non-loading branch
            // resets loading, text, background and style because holders are recycled.
            if (post.isCurrentUser()) {
                followButton?.apply {
                    setLoading(false)
                    setText(R.string.community_edit_profile)
                    setBackgroundResource(R.drawable.community_decline_button_background)
                    setTextAppearance(R.style.ZenriVel_Community_TextAppearance_Action_Decline)
                    setOnClickListener {
                        editProfileAction?.invoke()
                    }
                }
            } else if (post.isFollowLoading()) {
                followButton?.apply {
                    setLoading(true)
                    setBackgroundResource(R.drawable.community_accept_button_background)
                    // Follow loading keeps the accept look with a white spinner, and unfollow
                    // loading keeps the decline look with the primary color.
                    setLoadingTint(android.R.color.white)
                }
            } else if (post.isUnfollowLoading()) {
                followButton?.apply {
                    setLoading(true)
                    setBackgroundResource(R.drawable.community_decline_button_background)
                    setLoadingTint(R.color.colorPrimary)
                }
            } else if (PostUtils.isPrivate(post) && post.hasRequestedFollow() && post.isFollowed().not()) {
                followButton?.apply {
                    setLoading(false)
                    setText(R.string.community_follow_requested)
                    setBackgroundResource(R.drawable.community_decline_button_background)
                    setTextAppearance(R.style.ZenriVel_Community_TextAppearance_Action_Decline)
                    setOnClickListener {
                        // With no profile id, the tap does nothing.
                        post.id?.let { followToggle?.invoke(it, false) }
                    }
                }
            } else if (PostUtils.isPrivate(post) && post.isFollowed().not()) {
                followButton?.apply {
                    setLoading(false)
                    setText(R.string.community_follow_request)
                    setBackgroundResource(R.drawable.community_accept_button_background)
                    setTextAppearance(R.style.ZenriVel_Community_TextAppearance_Action_Accept)
                    setOnClickListener {
                        post.id?.let { followToggle?.invoke(it, true) }
                    }
                }
            } else if (post.isFollowed()) {
                followButton?.apply {
                    setLoading(false)
                    setText(R.string.unfollow_user)
                    setBackgroundResource(R.drawable.community_decline_button_background)
                    setTextAppearance(R.style.ZenriVel_Community_TextAppearance_Action_Decline)
                    setOnClickListener {
                        post.id?.let { followToggle?.invoke(it, false) }
                    }
                }
            } else {
                followButton?.apply {
                    setLoading(false)
                    setText(R.string.follow_user)
                    setBackgroundResource(R.drawable.community_accept_button_background)
                    setTextAppearance(R.style.ZenriVel_Community_TextAppearance_Action_Accept)
                    setOnClickListener {
                        post.id?.let { followToggle?.invoke(it, true) }
                    }
                }
            }

            firstSaboteurIcon?.apply {
                setImageResource(saboteurIconResource(post.getFirstTopSaboteur()))
            }
            secondSaboteurIcon?.apply {
                setImageResource(saboteurIconResource(post.getSecondTopSaboteur()))
            }

            notificationIcon?.apply {
                val notify = post.isNotificationsMuted()
                setImageResource(if (notify) R.drawable.ic_notifications_off else R.drawable.ic_notifications_on)

                // INVISIBLE rather than GONE keeps the icon's space, so nearby views don't shift
                // on the own profile.
                visibility = if (post.isCurrentUser()) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }

                // A disabled view takes touches without firing its click listener, so only
                // followed users can open the menu. Others see it dimmed to 0.4.
                isEnabled = post.isFollowed()
                alpha = if (post.isFollowed()) 1.0f else 0.4f

                setOnClickListener {
                    val context = it.context
                    // Wraps the context so the popup takes the CommunityPopup style.
                    val contextThemeWrapper = ContextThemeWrapper(context, R.style.CommunityPopup)

                    // The menu offers the opposite of the current notification state.
                    val popup = PopupMenu(contextThemeWrapper, it)
                    // Reads the state of the post bound when the listener was set.
                    if (post.isNotificationsMuted()) {
                        popup.inflate(R.menu.community_notify)
                    } else {
                        popup.inflate(R.menu.community_dont_notify)
                    }
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.notify -> {
                                // The boolean passed to notifyToggle is the new muted state:
                                // notify unmutes (false), do-not-notify mutes (true). followToggle
                                // likewise gets true to follow and false to unfollow or cancel.
                                post.id?.let { notifyToggle?.invoke(it, false) }
                                true
                            }
                            R.id.do_no_notify -> {
                                post.id?.let { notifyToggle?.invoke(it, true) }
                                true
                            }
                            else -> false
                        }
                    }

                    popup.show()
                }
            }
        }
    }

    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the item view itself.
        return UserViewHolder(inflater.inflate(R.layout.list_item_community_user_profile, parent, false))
    }
}
