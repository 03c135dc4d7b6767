package com.zenrivel.mobile.repository

import com.google.gson.JsonArray as i_2

class ItemLiveData(dataProvider: () -> DataRepository?) : ProviderLiveData<i_2>(dataProvider) {
    fun load() {
        // Nothing is fetched or posted when no repository is available.
        service?.apply { fetchAllGymsWithDefaults { postValue(it) } }
    }
}
