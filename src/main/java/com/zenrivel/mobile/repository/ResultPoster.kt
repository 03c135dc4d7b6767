/*
 * Posts each user object that fetchOrSyncUser delivers, without a loading state, and returns null
 * when no repository exists.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

class ResultPoster(dataProvider:() -> DataRepository?) : ProviderLiveData<JsonObject>(dataProvider) {
    // Errors are ignored here
    fun observeProvider(): Unit? = provider()?.fetchOrSyncUser(this::postValue, { }, false)
}
