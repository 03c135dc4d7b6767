/*
 * Posts the array from fetchAllGymsWithDefaults on each load; does nothing without a repository.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonArray

class ItemLiveData(dataProvider: () -> DataRepository?) : ProviderLiveData<JsonArray>(dataProvider) {
    fun load() {
        service?.apply { fetchAllGymsWithDefaults { postValue(it) } }
    }
}
