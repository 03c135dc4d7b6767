/*
 * Follows or unfollows one user and sets that user's notification choice on shared community
 * state. init must run first, because it stores userId before initialize, and the lazily built
 * UserDataLoader reads userId on first use. Each action updates state before calling the data
 * store, and its callbacks then settle or revert the flags.
 */
package com.zenrivel.mobile.ui.community2

import android.content.Context
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.withListsLoaded
import com.zenrivel.mobile.repository.withLoaded
import com.zenrivel.mobile.repository.withManuallyUnfollowed
import com.zenrivel.mobile.repository.withNotifications
import com.zenrivel.mobile.repository.withSubscribeAction
import com.zenrivel.mobile.repository.withSubscribed
import com.zenrivel.mobile.repository.withTeamProfile
import com.zenrivel.mobile.repository.withUnsubscribeAction

class SubscriptionViewModel : CommunityActionController(clearOnStart = true) {
    private val model: CommunityStateHolder by lazy {
        UserDataLoader(userId, ::dataStore)
    }

    /**
     * Read by the lazy model and every request; reading it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userId: String

    fun init(context: Context, userId: String) {
        this.userId = userId
        initialize(context)
    }

    override val delegate: CommunityStateHolder get() {
        return model
    }

    fun toggleSubscription(subscribe: Boolean) {
        // Marks which request is in flight before it is sent; both callbacks clear both flags.
        updateState {
            if (subscribe) {
                it.withSubscribeAction(true)
            } else {
                it.withUnsubscribeAction(true)
            }
        }
        val onSuccess = { response: JsonObject? ->
            updateState {
                // When loaded, team profile and direction decide the change: with a team profile
                // and subscribe true, nothing changes here.
                if (it.withLoaded()) {
                    if (it.withTeamProfile() && !subscribe) {
                        it.withListsLoaded(false)
                    } else if (!it.withTeamProfile() && subscribe) {
                        it.withListsLoaded(true)
                    } else if (!it.withTeamProfile() && !subscribe) {
                        it.withSubscribed(false)
                        it.withNotifications(true)
                    }
                } else {
                    // Unloaded state simply takes the requested direction, and unsubscribing also
                    // sets notifications to true.
                    it.withSubscribed(subscribe)

                    if (!subscribe) {
                        it.withNotifications(true)
                    }
                }
                it.withSubscribeAction(false)
                it.withUnsubscribeAction(false)
                // Refreshes only after the in-flight flags are cleared, and only when the state is
                // loaded, has no team profile and is not manually unfollowed.
                if (it.withLoaded() && !it.withTeamProfile() && !it.withManuallyUnfollowed()) {
                    refresh()
                }
            }
        }
        val onError = { _: Throwable ->
            updateState {
                // Reverts to the opposite direction, split on withLoaded() as the success path is.
                if (it.withLoaded()) {
                    it.withListsLoaded(!subscribe)
                } else {
                    it.withSubscribed(!subscribe)
                }
                it.withSubscribeAction(false)
                it.withUnsubscribeAction(false)
            }
        }

        if (subscribe) {
            dataStore?.subscribeUser(userId, onSuccess, onError)
        } else {
            dataStore?.unsubscribeUser(userId, onSuccess, onError)
        }
    }

    fun setNotifications(notify: Boolean) {
        updateState {
            it.withNotifications(notify)
        }

        // Success needs no work because the state was set above; only an error reverts
        // notifications to !notify.
        val success = { _: JsonObject? -> }
        val error = { _: Throwable ->
            updateState {
                it.withNotifications(!notify)
            }
        }

        // Update notification state
        dataStore?.fetchRecords(userId, notify, success, error)
    }
}
