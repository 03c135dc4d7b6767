/*
 * Shows the header of the community feed, a row of group cards and an optional create-post bar,
 * rebuilt from the feed data held by the activity-scoped GroupFeedFragment view model.
 * onViewCreated subscribes to that data and passes each non-null result to bindCommunity.
 * bindCommunity clears and refills the group row, then applies the header settings. Card and bar
 * clicks are forwarded to onOpenCommunityGroup and onCreateNewPost from BaseFeedFragment.
 */
package com.zenrivel.mobile.ui.social_network.feed2

import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getGroups
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.getAvatarUrl
import com.zenrivel.mobile.repository.getHeaderMessage
import com.zenrivel.mobile.repository.isHeaderVisible
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.binding.setAvatar
import com.zenrivel.mobile.ui.community2.GroupFeedFragment
import com.zenrivel.mobile.ui.iconView
import com.zenrivel.mobile.ui.lockIconView
import com.zenrivel.mobile.ui.titleView
import com.zenrivel.mobile.ui.social_network.feed.BaseFeedFragment

class CommunityFeedFragment : BaseFeedFragment() {
    private val createNewPostView by ViewHolder<View>(R.id.create_new_post)
    private val groupsLayout by ViewHolder<LinearLayout>(R.id.groups)

    /**
     * Resolved through the activity's ViewModelProvider on every read, so fragments of the same
     * activity share one instance; it is null while the fragment has no activity.
     */
    private val communityViewModel: GroupFeedFragment?
        get() = activity?.let {
            ViewModelProvider(it).get(GroupFeedFragment::class.java)
        }

    private fun bindCommunity(message: JsonObject) {

        // Clearing first keeps cards from piling up, because this runs again for every new feed
        // result.
        groupsLayout?.removeAllViews()

        PostUtils.toMediaList(message)?.map {
            it.asJsonObject
        }?.forEach { groupMessage ->
            val view = layoutInflater.inflate(
                R.layout.list_item_group_card,
                groupsLayout,
                false
            )
            view?.titleView?.text = PostUtils.getGroupName(groupMessage)
            // The lock icon appears only for groups that PostUtils reports as locked, and takes no
            // space otherwise.
            view?.lockIconView?.visibility = if (PostUtils.isLocked(groupMessage)) View.VISIBLE else View.GONE

            view?.setOnClickListener {
                // A group without an id ignores the click instead of opening anything.
                PostUtils.getId(groupMessage)?.let {
                    onOpenCommunityGroup(it, PostUtils.getGroupName(groupMessage))
                }
            }
            groupsLayout?.addView(view)
        }

        // When the result has no header message, the create-post view keeps whatever visibility,
        // click handler and avatar it had before.
        message.getHeaderMessage()?.let { messageHeader ->
            createNewPostView?.visibility = if (messageHeader.isHeaderVisible()) View.VISIBLE else View.GONE
            createNewPostView?.setOnClickListener {
                onCreateNewPost(null)
            }

            createNewPostView?.iconView?.let {
                it.setAvatar(messageHeader.getAvatarUrl(), R.drawable.ic_profile_community_placeholder)
            }
        }


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        communityViewModel?.getFeedData()?.observe(this.lifecycleOwner) { dataObject ->
            dataObject.result?.apply {
                bindCommunity(this)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_community_feed_header, container, false)

}
