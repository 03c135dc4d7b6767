/*
 * Paged loader for one group's posts, with both requests keyed by the fixed groupId.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonObject
import com.zenrivel.mobile.data.PIDataProvider

class GroupPostsLoader(
    private val groupId: String,
    private val dataProvider: () -> PIDataProvider?) : PageablePresenter() {

    override fun subscribe(onSuccess: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) {
        // With no provider, neither callback is invoked.
        dataProvider.invoke()?.observeUser(groupId, onSuccess, onError)
    }

    override fun subscribeTo(userId: String?, onSuccess: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        // The userId is passed to the request together with the group id.
        dataProvider.invoke()
            ?.fetchPostAsync(groupId, userId, onSuccess, onError)
    }
}
