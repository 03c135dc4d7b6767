/*
 * Posts the value from loadAveragePerDay unchanged, only when a repository exists.
 */
package com.zenrivel.mobile.repository

class FloatLiveData(dataProvider: () -> DataRepository?) : ProviderLiveData<Float>(dataProvider) {
    fun load() {
        service?.loadAveragePerDay { postValue(it) }
    }
}
