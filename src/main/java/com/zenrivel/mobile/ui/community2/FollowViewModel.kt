/*
 * Applies follow, unfollow and mark-followed actions to user entries in a paged JSON list held by
 * a subclass-supplied state holder. Each action first changes the matching entry's flags in the
 * list, then, when attempt is true, calls the data provider and changes the flags again in its
 * callbacks. Intents tagged as community data replay follow and unfollow actions with attempt
 * false, so only the local flags change and no request is sent.
 */
package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.repository.getUserId
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.util.communityAction
import com.zenrivel.mobile.util.userId
import com.zenrivel.mobile.util.removeFirstObject

abstract class FollowViewModel : CommunityBaseController() {

    open val state: LiveData<PageableResponse>
        get() = delegate

    protected abstract val delegate: CommunityStateHolder

    /**
     * Returns early when the bundle is null or has no action; unknown actions and a missing user
     * id leave the list unchanged.
     */
    protected open fun handleCommunityAction(data: Bundle?) {
        val communityAction = data?.communityAction
            ?: return

        when (communityAction) {
            "community_action_follow_user" -> {
                val userId = data.userId
                if (userId != null) {
                    followUser(userId, false)
                }
            }
            "community_action_unfollow_user" -> {
                val userId = data.userId
                if (userId != null) {
                    unfollowUser(userId, false)
                }
            }
        }
    }

    /**
     * Removes only the first entry whose user id matches, so any later duplicates stay in the
     * list.
     */
    private fun removeUserFromFeed(userId: String) {
        updateList { list ->
            list.apply {
                removeFirstObject { it.getUserId() == userId }
            }
        }
    }

    /**
     * With attempt true, this marks the request as sent and calls the provider. With attempt
     * false, it only clears the unfollow-pending flag (if set) and the follow-pending flag.
     */
    fun unfollowUser(userId: String, attempt: Boolean = true) {
        updateUserState(userId) {
            if (attempt) {
                PostUtils.setRequestSent(it, true)
            } else {
                if (PostUtils.isUnfollowPending(it)) {
                    PostUtils.setUnfollowPending(it, false)
                }
                PostUtils.setFollowPending(it, false)
            }
        }
        if (attempt) {
            // The first callback clears the sent flag and both pending flags, like the local path.
            // The second callback clears only the sent flag.
            dataProvider?.unfollowUser(userId, {
                updateUserState(userId) {
                    PostUtils.setRequestSent(it, false)
                    if (PostUtils.isUnfollowPending(it)) {
                        PostUtils.setUnfollowPending(it, false)
                    }
                    PostUtils.setFollowPending(it, false)
                }
            }, {
                updateUserState(userId) {
                    PostUtils.setRequestSent(it, false)
                }
            })
        }
    }

    /**
     * With attempt true, this sets the following flag and calls the provider. With attempt false,
     * it sets unfollow-pending if that flag is already set, and otherwise sets follow-pending.
     */
    fun followUser(userId: String, attempt: Boolean = true) {
        updateUserState(userId) {
            if (attempt) {
                PostUtils.setFollowing(it, true)
            } else {
                if (PostUtils.isUnfollowPending(it)) {
                    PostUtils.setUnfollowPending(it, true)
                } else {
                    PostUtils.setFollowPending(it, true)
                }
            }
        }
        if (attempt) {
            // The first callback clears following and sets the same pending flag as the local
            // path. The second callback clears only following.
            dataProvider?.followUser(userId, {
                updateUserState(userId) {
                    PostUtils.setFollowing(it, false)
                    if (PostUtils.isUnfollowPending(it)) {
                        PostUtils.setUnfollowPending(it, true)
                    } else {
                        PostUtils.setFollowPending(it, true)
                    }
                }
            }, {
                updateUserState(userId) {
                    PostUtils.setFollowing(it, false)
                }
            })
        }
    }

    /**
     * Sets seen before the call. The first provider callback then removes the user from the list,
     * and the second puts seen back to false.
     */
    fun markUserFollowed(userId: String) {
        updateUserState(userId) {
            PostUtils.setSeen(it, true)
        }

        dataProvider?.getWithDefaults(userId, {
            removeUserFromFeed(userId)
        }, {
            updateUserState(userId) {
                PostUtils.setSeen(it, false)
            }
        })
    }

    /**
     * Changes the first entry whose user id matches in place and returns the same array to the
     * delegate. If no entry matches, nothing changes.
     */
    private fun updateUserState(userId: String, action: (JsonObject) -> Unit) {
        updateList { list ->
            list.apply {
                firstOrNull { PostUtils.getUserId(it.asJsonObject) == userId }?.asJsonObject?.also {
                    action(it)
                }
            }
        }
    }

    private fun updateList(action: (JsonArray) -> JsonArray) {
        delegate.modify(action)
    }

    /**
     * Only the community data type is handled here. Every other type, including one from a null
     * intent, goes to the superclass.
     */
    override fun onDataChange(intent: Intent?) {
        when (intent?.getStringExtra("data_type_extra")) {
            "community_data_type" -> handleCommunityAction(intent?.getBundleExtra("data_bundle_extra"))
            else -> super.onDataChange(intent)
        }
    }

    override fun onQueryChanged(query: String?) {
        delegate.onQueryChanged(query)
    }


}
