package com.zenrivel.mobile.repository

import com.google.gson.JsonArray as i_2

class ValuePoster(dataProvider:() -> DataRepository?) : ProviderLiveData<i_2>(dataProvider) {
    fun observeProvider() {
        // Nothing is requested when the provider returns no repository.
        provider()?.loadCurrentUser(this::postValue)
    }
}
