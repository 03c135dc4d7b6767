/*
 * Fetches the current user as a JsonArray, marking loading before the repository calls setResult
 * or setError.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonArray

class ResultLoader(private val dataProvider: () -> DataRepository?) :
        ResponseLiveData<JsonArray>() {
    fun fetchResult(): Unit? = dataProvider()?.run {
            setLoading()
            getCurrentUser(this@ResultLoader::setResult, this@ResultLoader::setError, false)
        }
}
