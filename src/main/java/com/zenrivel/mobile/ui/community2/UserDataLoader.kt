package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.repository.payload
import com.zenrivel.mobile.repository.getPostId
import com.google.gson.JsonObject
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.PostUtils

class UserDataLoader(private val userId: String, private val dataProvider: () -> PIDataProvider?) : PageablePresenter() {
    override fun subscribe(onSuccess: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        // The current post is fetched only after the pages load, so onSuccess fires once both have
        // returned.
        dataProvider()?.loadPagesWithDefaults(userId, { result ->
            dataProvider()?.loadCurrentPost { payload ->
                if (PostUtils.getAuthorId(payload) == userId) {
                    PostUtils.setOwnPost(result, true)
                    PostUtils.setPostText(result, PostUtils.getPostText(payload))
                    PostUtils.setPostTimestamp(result, PostUtils.getPayloadTimestamp((
                        payload
                    ).payload))
                    PostUtils.setPostLikes(result, PostUtils.getPayloadLikes((
                        payload
                    ).payload))
                    PostUtils.setPostId(result, payload.getPostId())
                }
                onSuccess(result)
            }

        }, onError)
    }

    override fun subscribeTo(query: String?, onSuccess: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        dataProvider()?.queryWithDefaults(userId, query, onSuccess, onError)
    }
}
