/*
 * Posts the array that loadCurrentUser delivers; with no repository, it does nothing.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonArray

class ValuePoster(dataProvider:() -> DataRepository?) : ProviderLiveData<JsonArray>(dataProvider) {
    fun observeProvider() {
        provider()?.loadCurrentUser(this::postValue)
    }
}
