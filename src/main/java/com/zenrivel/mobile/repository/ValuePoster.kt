package com.zenrivel.mobile.repository

import c.b.c.i_2

internal class ValuePoster(dataProvider:() -> DataRepository?) : ProviderLiveData<i_2>(dataProvider) {
    fun observeProvider() {
        // Nothing is requested when the provider returns no repository.
        dataProvider()?.loadCurrentUser(this::postValue)
    }
}
