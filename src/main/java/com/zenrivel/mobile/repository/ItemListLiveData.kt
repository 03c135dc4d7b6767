/*
 * Posts the array from fetchItems, called with true, whenever load finds a repository.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonArray

class ItemListLiveData(dataProvider: () -> DataRepository?) : ProviderLiveData<JsonArray>(dataProvider) {
    fun load() {
        service?.apply { fetchItems(true) { postValue(it) } }
    }
}
