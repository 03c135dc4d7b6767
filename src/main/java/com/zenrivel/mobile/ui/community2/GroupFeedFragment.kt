/*
 * Holds the group feed state and reloads it when community data changes. Change intents arrive
 * through onDataChange, and only follow or unfollow group actions trigger refresh. GroupDataLoader
 * is also the LiveData returned by getFeedData, so observers see its loading, result and error
 * states. A load fetches the feed and then the current post, merging the post's fields into the
 * feed before publishing it.
 */
package com.zenrivel.mobile.ui.community2

import android.content.Intent
import android.os.Bundle
import com.google.gson.JsonObject
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.ResponseLiveData
import com.zenrivel.mobile.ui.viewmodel.BaseViewModel
import com.zenrivel.mobile.util.communityAction

class GroupFeedFragment : BaseViewModel() {

    private val dataLoader = GroupDataLoader(this::dataProvider)

    override fun onDataChange(intent: Intent?) {
        // Intents that are not community data go to the base handling unchanged.
        if (intent?.getStringExtra("data_type_extra") != "community_data_type") {
            super.onDataChange(intent)
            return
        }
        handleAction(intent?.getBundleExtra("data_bundle_extra"))
    }

    private fun handleAction(extras: Bundle?) {
        val action = extras?.communityAction
        if (action == "community_action_follow_group" || action == "community_action_unfollow_group") {
            refresh()
        }
    }

    /**
     * The first load runs here, once the data store is ready.
     */
    override fun onDataStoreReady() {
        super.onDataStoreReady()
        refresh()
    }

    fun getFeedData(): ResponseLiveData<JsonObject> = dataLoader

    fun refresh() = dataLoader.load()

    inner class GroupDataLoader(private val dataProvider: () -> PIDataProvider?) : ResponseLiveData<JsonObject>() {

        // With no provider, nothing is requested and no loading state is set.
        fun load() {
            val data = dataProvider.invoke()

            if (data != null) {
                setLoading()
                data.loadFeed(this::updateData, this::setError)
            }
        }

        fun updateData(message: JsonObject?) {
            if (message != null) {
                val data = dataProvider.invoke()
                // The feed is published only after the current post's fields are merged into it.
                data?.loadCurrentPost { group ->
                    PostUtils.updateFields(message, group)
                    setResult(message)
                }
            }
        }
    }
}
