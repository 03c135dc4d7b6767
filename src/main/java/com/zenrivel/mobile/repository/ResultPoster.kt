package com.zenrivel.mobile.repository

import c.b.c.o

/**
 * Nothing is requested or posted while the provider returns no repository.
 */
internal class ResultPoster(dataProvider:() -> DataRepository?) : ProviderLiveData<o>(dataProvider) {
    // Errors are ignored here
    fun observeProvider(): Unit? = dataProvider()?.fetchOrSyncUser(this::postValue, { }, false)
}
