/*
 * Posts the counter value the repository loads, doing nothing when the provider returns null.
 */
package com.zenrivel.mobile.repository

class CounterLiveData(dataProvider: () -> DataRepository?) :
    ProviderLiveData<Int>(dataProvider) {

    fun observeCount() {
        provider()?.loadCounter(::postValue)
    }
}
