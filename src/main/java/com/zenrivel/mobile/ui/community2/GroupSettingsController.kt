/*
 * Handles follow, unfollow and notification toggles for one group by setting flags through
 * updateFlags before each request and setting them again in its callbacks. init must run first,
 * because the requests and the lazily built loader all read the lateinit groupId.
 */
package com.zenrivel.mobile.ui.community2

import android.content.Context
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils

class GroupSettingsController : CommunityActionController(true) {

    private lateinit var groupId: String

    /**
     * Built on first access with the stored groupId, so reaching it before init throws on the
     * uninitialized id.
     */
    private val viewModel: GroupPostsLoader by lazy {
        GroupPostsLoader(groupId, ::dataProvider)
    }

    override val delegate: CommunityStateHolder get() {
        return viewModel
    }

    fun toggleFollow(follow: Boolean) {
        updateFlags {
            // Following shows the saving flag and unfollowing shows the refreshing flag; both
            // callbacks clear both flags.
            if (follow) PostUtils.setSaving(this, true) else PostUtils.setRefreshing(this, true)
        }
        val onSuccess: (JsonObject?) -> Unit = {
            updateFlags {
                PostUtils.setFollowed(this, follow)
                PostUtils.setSaving(this, false)
                PostUtils.setRefreshing(this, false)
                // After an unfollow succeeds, the notification flag is turned back on.
                if (!follow) PostUtils.setNotificationsEnabled(this, true)
            }
        }
        val onError: (Throwable) -> Unit = {
            updateFlags {
                // On failure the followed flag is set to the opposite of the requested state.
                PostUtils.setFollowed(this, !follow)
                PostUtils.setSaving(this, false)
                PostUtils.setRefreshing(this, false)
            }
        }

        if (follow) {
            dataProvider?.subscribeGroup(groupId, onSuccess, onError)
        } else {
            dataProvider?.unsubscribeGroup(groupId, onSuccess, onError)
        }
    }

    fun init(context: Context, groupId: String) {
        this.groupId = groupId
        initialize(context)
    }

    /**
     * Sets the flag before the request and reverts it to !enabled only if the request fails;
     * success changes nothing further.
     */
    fun setNotifications(enabled: Boolean) {
        updateFlags { PostUtils.setNotificationsEnabled(this, enabled) }

        dataProvider?.fetchStateWithDefaults(
            groupId, enabled,
            {}, { updateFlags { PostUtils.setNotificationsEnabled(this, !enabled) } }
        )

    }

}
