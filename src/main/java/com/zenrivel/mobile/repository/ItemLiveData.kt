package com.zenrivel.mobile.repository

import c.b.c.i_2

class ItemLiveData(dataProvider: () -> DataRepository?) : ProviderLiveData<i_2>(dataProvider) {
    fun load() {
        // Nothing is fetched or posted when no repository is available.
        service?.apply { fetchAllGymsWithDefaults { postValue(it) } }
    }
}
