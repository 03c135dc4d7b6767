package com.zenrivel.mobile.repository

import com.google.gson.JsonArray as i_2

class ItemListLiveData(dataProvider: () -> DataRepository?) : ProviderLiveData<i_2>(dataProvider) {
    fun load() {
        // Without a repository no fetch happens and the old list stays.
        service?.apply { fetchItems(true) { postValue(it) } }
    }
}
