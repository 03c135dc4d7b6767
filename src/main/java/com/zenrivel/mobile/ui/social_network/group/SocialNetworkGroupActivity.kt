/*
 * Shows one group's feed with a GroupProfileAdapter header, taking the group id and optional name
 * from the launching intent. Follow and mute callbacks go to the GroupSettingsController, which
 * onCreate binds to that group id. Opening the screen clears that group's notification.
 */
package com.zenrivel.mobile.ui.social_network.group

import com.zenrivel.mobile.util.groupId
import com.zenrivel.mobile.util.groupName
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.community2.GroupSettingsController
import com.zenrivel.mobile.ui.social_network.SocialNetworkFeed

class SocialNetworkGroupActivity : SocialNetworkFeed<GroupSettingsController>() {
    /**
     * Read on first use, which is the init call in onCreate; an intent without a group id makes
     * that call throw.
     */
    private val groupId: String by lazy { intent.groupId ?: throw RuntimeException("no group id provided") }
    private val groupAdapter: GroupProfileAdapter by lazy { GroupProfileAdapter() }

    override val viewModel: GroupSettingsController get() {
        return ViewModelProvider(this).get(GroupSettingsController::class.java)
    }

    override val adapter: GroupProfileAdapter get() = groupAdapter

    /**
     * The groupId argument is not used, since the controller already holds the id given to init.
     */
    override fun onFollowGroup(groupId: String, isFollowing: Boolean) {
        viewModel.toggleFollow(isFollowing)
    }

    override fun onMuteGroup(groupId: String, enabled: Boolean) {
        viewModel.setNotifications(enabled)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_group)
        viewModel.init(this, groupId)

        toolbar?.run {
            setTitle(intent?.groupName ?: getString(R.string.group))
        }

        // Dismiss the notification posted for this group, if any
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels only a notification posted with this group id as tag and 0 as id.
        notificationManager.cancel(groupId, 0)
    }
}
