/*
 * Loads a single post into this LiveData, setting loading first and then a result or error from
 * the async callbacks.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonObject
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.ResponseLiveData

class PostLoader(private val dataProvider: () -> PIDataProvider?) : ResponseLiveData<JsonObject>() {

    /**
     * Returns Unit when a request was started and null when no provider was available.
     */
    fun loadPost(postId: String): Unit? {
        val data = dataProvider.invoke()
        if (data != null) {
            setLoading()
            data.loadPostAsync(postId, this::setResult, this::setError)
            return Unit
        }
        return null
    }
}
