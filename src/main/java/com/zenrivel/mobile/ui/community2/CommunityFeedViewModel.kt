/*
 * Exposes a paged community list as LiveData and reloads it when community changes arrive as
 * intents. Once the data store is ready, the MemberPager is asked for a null path; later paths are
 * passed straight to it. Only intents tagged as community data are unpacked here, and all others
 * go to the base class.
 */
package com.zenrivel.mobile.ui.community2

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.zenrivel.mobile.util.communityAction

class CommunityFeedViewModel : CommunityBaseController() {
    /**
     * Lazy, so one pager is built on first use and reused; it gets the dataStore getter rather
     * than its current value.
     */
    private val model: MemberPager by lazy {
        MemberPager(::dataStore)
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()

        model.onQueryChanged(null)
    }

    val liveData: LiveData<PageableResponse>
        get() = model

    override fun onQueryChanged(urlPath: String?) {
        model.onQueryChanged(urlPath)
    }

    private fun handleBundle(data: Bundle?) {
        // A missing bundle or action ends handling with no refresh.
        val actionType = data?.communityAction
            ?: return

        // Action strings other than these four change nothing.
        when (actionType) {
            "community_action_post_created" -> refresh()
            "community_action_post_deleted" -> refresh()
            "community_action_comment_created" -> refresh()
            "community_action_comment_deleted" -> refresh()
        }
    }

    override fun onDataChange(intent: Intent?) {
        val dataType = intent?.getStringExtra("data_type_extra")
        when (dataType) {
            "community_data_type" -> handleBundle(intent?.getBundleExtra("data_bundle_extra"))
            else -> super.onDataChange(intent)
        }
    }
}
