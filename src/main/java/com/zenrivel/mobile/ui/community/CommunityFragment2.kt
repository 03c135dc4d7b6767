package com.zenrivel.mobile.ui.community

import android.content.Context
import androidx.lifecycle.Observer
import com.google.gson.JsonArray
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.ui.base.UIFragment

open class CommunityFragment2 : UIFragment() {
    private var communityConnection: CommunityActivity2.CommunityConnection? = null

    protected fun unbindCommunity() {
        communityConnection?.refresh()
    }

    protected fun isCommunityConnected() : Boolean {
        // Reports false whenever the fragment is not attached.
        return communityConnection?.isConnected() ?: false
    }

    protected fun observeCommunity(observer: Observer<PIResponse<JsonArray>>) {
        communityConnection?.observeChats(lifecycleOwner, observer)
    }

    open protected fun onCommunityConnected() {

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The field is cleared first so that a failed cast leaves no stale connection. The host
        // must be a CommunityActivity2, or the cast throws ClassCastException.
        communityConnection = null
        val connection = (context as CommunityActivity2).connection
        // Fires only on later connects. If the connection already exists, subclasses must check
        // isCommunityConnected themselves.
        connection.addConnectedListener(::onCommunityConnected)
        communityConnection = connection
    }

    // Lifecycle teardown: stop listening for the community connection.
    override fun onDetach() {
        super.onDetach()
        // Removal relies on bound references to the same function and receiver comparing equal.
        communityConnection?.removeConnectedListener(::onCommunityConnected)
        communityConnection = null
    }

}
