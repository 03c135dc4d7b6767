/*
 * Feed adapter whose header row holds a create-post button, the user's avatar and a list of group
 * cards built from the header item's media entries. createHeaderViewHolder inflates the news
 * header layout. bind rebuilds the cards every time, and taps are passed to the inherited
 * callbacks: postClickListener with null for a new post, and shareListener with a group's id and
 * name.
 */
package com.zenrivel.mobile.ui.social_network

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.binding.setAvatar
import com.zenrivel.mobile.ui.iconView
import com.zenrivel.mobile.ui.titleView
import com.zenrivel.mobile.ui.social_network.feed.PostBinder

class GroupsHeaderAdapter : CommunityFeedAdapter() {

    inner class GroupsHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view), PostBinder {
        private val prefs: UserPreferences
        private val groupsContainer: LinearLayout?

        init {
            val context = view.context
            // Preferences are read once when the holder is created, so the posting visibility and
            // the avatar are not refreshed when the holder is rebound.
            prefs = UserPreferences(context)
            view.findViewById<View>(R.id.create_new_post)?.let {
                // The button is hidden when profile posting is unavailable.
                it.visibility = if (prefs.isProfilePostingAvailable) View.VISIBLE else View.GONE
                it.setOnClickListener {
                    postClickListener?.invoke(null)
                }
            }
            val view2: AppCompatImageView? = view.iconView
            if (view2 != null) {
                view2.setAvatar(prefs.avatar, R.drawable.ic_profile_community_placeholder)
            }
            groupsContainer = view.findViewById(R.id.groups)
        }

        override fun bind(item: JsonObject) {
            val v = itemView
            val inflater = LayoutInflater.from(v.context)
            // Old cards are cleared first so a recycled holder does not pile up duplicates. An
            // item with no media leaves the container empty.
            groupsContainer?.removeAllViews()
            PostUtils.getMediaItems(item)
                ?.map { it.asJsonObject }
                ?.forEach {
                    // The container is passed for layout params only; the card is attached by the
                    // addView call below.
                    val view = inflater.inflate(
                        R.layout.list_item_group_card,
                        groupsContainer,
                        false
                    )
                    view.titleView?.text = PostUtils.getGroupName(it)
                    view.setOnClickListener(GroupClickListener(it, this, inflater))
                    groupsContainer?.addView(view)
                }

        }

        internal inner class GroupClickListener(
            private val item: JsonObject,
            private val holder: GroupsHeaderViewHolder,
            inflater: LayoutInflater
        ) : View.OnClickListener {

            override fun onClick(view: View) {
                val id = PostUtils.getId(item)
                // Cards without an id ignore taps.
                if (id != null) shareListener?.invoke(id, PostUtils.getGroupName(item))
            }

        }
    }

    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_news_header, parent, false)
        return GroupsHeaderViewHolder(view)
    }

}
