/*
 * Paged loader for a user's posts with no header item.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonObject
import com.zenrivel.mobile.data.PIDataProvider

class UserPostsLoader(private val dataProvider: () -> PIDataProvider?) : PageablePresenter() {

    override fun subscribe(onSuccess: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) {
        // Reports a null success right away, without calling the provider.
        onSuccess.invoke(null)
    }

    override fun subscribeTo(
        userId: String?,
        onSuccess: (JsonObject) -> Unit,
        onError: (Throwable) -> Unit) {

        // With no provider, neither callback is invoked.
        dataProvider.invoke()?.getList(userId, onSuccess, onError)
    }
}
