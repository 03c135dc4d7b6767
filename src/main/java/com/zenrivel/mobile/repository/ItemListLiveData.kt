package com.zenrivel.mobile.repository

import c.b.c.i_2

class ItemListLiveData(dataProvider: () -> DataRepository?) : ProviderLiveData<i_2>(dataProvider) {
    fun load() {
        // Without a repository no fetch happens and the old list stays.
        service?.apply { fetchItems(true) { postValue(it) } }
    }
}
