/*
 * Feeds paged data to the presenter base: the general subscription ends at once with null, while
 * single-post subscriptions load through the repository.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.DataRepository

class FeedPresenter(private val dataProvider : () -> DataRepository?) : PageablePresenter() {
    /**
     * Completes immediately without a result.
     */
    override fun subscribe(callback: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) {
        callback(null)
    }

    override fun subscribeTo(postId: String?, callback: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        // When the provider yields no repository, neither callback is ever invoked.
        dataProvider()?.loadItemAsync(postId, callback, onError)
    }
}
