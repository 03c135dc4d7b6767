/*
 * Wraps loadFeed in loading, result and error states; load returns null without a repository.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonArray

class ItemResultLiveData(private val dataProvider: () -> DataRepository?) : ResponseLiveData<JsonArray>() {
    fun load() = dataProvider()?.run {
        setLoading()
        loadFeed({ setResult(it) }, { setError(it) }, false)
    }
}
