/*
 * Binds user records held as JSON objects into connection list rows, each with an avatar, a
 * display name and one action button whose label, style and click target follow the user's
 * relationship state. onCreateViewHolder builds a ConnectionViewHolder for view type 7 and hands
 * every other type to the base feed adapter, whose own binding runs before the row binding in
 * onBindViewHolder. A tap on the button goes either to nameSelectedCallback, when accepting an
 * incoming request, or to the inherited joinListener with a follow flag. A tap on the row itself
 * goes to the inherited userActionListener.
 */
package com.zenrivel.mobile.ui.social_network.connections

import com.zenrivel.mobile.repository.getDisplayName
import com.zenrivel.mobile.repository.getAvatarUrl
import com.zenrivel.mobile.repository.getUserId
import com.zenrivel.mobile.repository.isCurrentUser
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.binding.setAvatar
import com.zenrivel.mobile.ui.social_network.CallbackFeedAdapter
import com.zenrivel.mobile.ui.widget.LoadingActionButton

class ConnectionsAdapter : CallbackFeedAdapter(true) {
    /**
     * This receives a user id, not a name, when Accept on an incoming request is tapped; while it
     * is null, those taps do nothing.
     */
    private var nameSelectedCallback: ((name: String?) -> Unit)? = null

    fun setNameSelectedCallback(callback: ((name: String?) -> Unit)?) {
        nameSelectedCallback = callback
    }

    /**
     * The empty-state row comes from the no-connections layout; it is not a ConnectionViewHolder,
     * so the row binding below skips it.
     */
    override fun createContentHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return PlaceholderViewHolder(inflateView(parent, R.layout.list_item_no_connections))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The base binding runs first for every holder; only connection rows then get item data,
        // and a null item at the position leaves the row as it was.
        super.onBindViewHolder(holder, position)
        if (holder is ConnectionViewHolder) {
            getItemAt(position)?.let {
                holder.bind(it)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 7 selects a connection row; every other type, including the empty state, is
        // built by the base adapter.
        return when (viewType) {
            // connection row
            7 -> ConnectionViewHolder(inflateView(parent, R.layout.list_item_connection))
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * Set on recycled buttons in place of an earlier follow lambda, so a row in a loading state
     * cannot fire a stale action.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

    /**
     * This listener is kept separate from NoOpClickListener but, like it, does nothing when
     * clicked.
     */
    private object PendingClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

    /**
     * This is an inner class so its click handlers can reach the adapter's callbacks and
     * listeners.
     */
    inner class ConnectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * findViewById returns null when the layout lacks an id, which is why every use below goes
         * through a safe call.
         */
        private val iconView = itemView.findViewById<AppCompatImageView>(R.id.icon)
        private val titleView = itemView.findViewById<AppCompatTextView>(R.id.title)
        private val actionButton = itemView.findViewById<LoadingActionButton>(R.id.action)

        fun bind(userFollows: JsonObject) {
            val avatarUrl = userFollows.getAvatarUrl()
            val displayName = userFollows.getDisplayName()

            iconView?.let {
                it.setAvatar(avatarUrl, R.drawable.ic_profile_community_placeholder)
            }
            (titleView as TextView?)?.text = displayName
            // Holders are recycled, so the loading state is cleared before the branches below set
            // it again.
            actionButton?.setLoading(false)
            // The branches are checked in order and the first match wins; for example, a private
            // user with a sent request shows the pending spinner, not Follow request.
            if (userFollows.isCurrentUser() || PostUtils.isBlocked(userFollows)) {
                actionButton?.setTextAppearance(R.style.ZenriVel_Community_TextAppearance_List_Action_Accept)
                actionButton?.setBackgroundResource(R.drawable.community_accept_button_background)
                actionButton?.setLoadingTint(android.R.color.white)
                actionButton?.setLoading(true)
                actionButton?.setOnClickListener(NoOpClickListener)
            } else if (PostUtils.isRequestSent(userFollows)) {
                actionButton?.setTextAppearance(R.style.ZenriVel_Community_TextAppearance_List_Action_Decline)
                actionButton?.setBackgroundResource(R.drawable.community_decline_button_background)
                actionButton?.setLoadingTint(R.color.colorPrimary)
                actionButton?.setLoading(true)
                actionButton?.setOnClickListener(PendingClickListener)
            } else if (PostUtils.isIncomingRequest(userFollows)) {
                // accept
                actionButton?.setText(R.string.community_accept)
                actionButton?.setTextAppearance(R.style.ZenriVel_Community_TextAppearance_List_Action_Accept)
                actionButton?.setBackgroundResource(R.drawable.community_accept_button_background)
                actionButton?.setLoading(false)
                // Accepting goes to nameSelectedCallback with the user id, not to joinListener.
                // A null id makes the click do nothing.
                actionButton?.setOnClickListener {
                    val userId = userFollows.getUserId()
                    if (userId != null) {
                        nameSelectedCallback?.invoke(userId)
                    }
                }
            } else if (PostUtils.isPrivate(userFollows) && PostUtils.hasFollowRequest(userFollows) && !PostUtils.isFollowing(userFollows)) {
                // decline
                actionButton?.setText(R.string.community_follow_requested)
                actionButton?.setTextAppearance(R.style.ZenriVel_Community_TextAppearance_List_Action_Decline)
                actionButton?.setBackgroundResource(R.drawable.community_decline_button_background)
                actionButton?.setLoading(false)
                actionButton?.setOnClickListener {
                    val userId = userFollows.getUserId()
                    if (userId != null) {
                        // joinListener takes false for a pending request or Unfollow and true
                        // for Follow or Follow request.
                        joinListener?.invoke(userId, false)
                    }
                }
            } else if (PostUtils.isPrivate(userFollows) && !PostUtils.isFollowing(userFollows)) {
                // accept
                actionButton?.setText(R.string.community_follow_request)
                actionButton?.setTextAppearance(R.style.ZenriVel_Community_TextAppearance_List_Action_Accept)
                actionButton?.setBackgroundResource(R.drawable.community_accept_button_background)
                actionButton?.setLoading(false)
                actionButton?.setOnClickListener {
                    val userId = userFollows.getUserId()
                    if (userId != null) {
                        joinListener?.invoke(userId, true)
                    }
                }
            } else if (PostUtils.isFollowing(userFollows)) {
                // decline
                actionButton?.setText(R.string.unfollow_user)
                actionButton?.setTextAppearance(R.style.ZenriVel_Community_TextAppearance_List_Action_Decline)
                actionButton?.setBackgroundResource(R.drawable.community_decline_button_background)
                actionButton?.setLoading(false)
                actionButton?.setOnClickListener {
                    val userId = userFollows.getUserId()
                    if (userId != null) {
                        joinListener?.invoke(userId, false)
                    }
                }
            } else {
                // accept
                actionButton?.setText(R.string.follow_user)
                actionButton?.setTextAppearance(R.style.ZenriVel_Community_TextAppearance_List_Action_Accept)
                actionButton?.setBackgroundResource(R.drawable.community_accept_button_background)
                actionButton?.setLoading(false)
                actionButton?.setOnClickListener {
                    val userId = userFollows.getUserId()
                    if (userId != null) {
                        joinListener?.invoke(userId, true)
                    }
                }
            }

            // The row click reads the display name again when it is clicked. A row whose user id
            // is null gets no new row listener here.
            val userId = userFollows.getUserId()
            if (userId != null) {
                itemView.setOnClickListener {
                    this@ConnectionsAdapter.userActionListener?.invoke(userId, userFollows.getDisplayName())
                }
            }
        }
    }
}
