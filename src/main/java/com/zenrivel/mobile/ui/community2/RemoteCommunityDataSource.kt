/*
 * Feeds a pageable presenter with user lists for a given path. The initial subscribe sends no
 * request.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.DataRepository

class RemoteCommunityDataSource(private val dataProvider: () -> DataRepository?): PageablePresenter() {
    override fun subscribe(onSuccess: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) {
        // nothing to request; report an empty result right away
        onSuccess.invoke(null)
    }

    override fun subscribeTo(urlPath: String?, onSuccess: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        // With no repository available, neither callback runs.
        dataProvider()?.fetchUserList(urlPath, callback = onSuccess, errorCallback = onError)
    }
}
