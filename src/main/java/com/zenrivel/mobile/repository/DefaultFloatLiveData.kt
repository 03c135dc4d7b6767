/*
 * Posts the repository progress, or 0f when the callback delivers null.
 */
package com.zenrivel.mobile.repository

class DefaultFloatLiveData(dataProvider: () -> DataRepository?) : ProviderLiveData<Float>(dataProvider) {
    fun load() {
        service?.getProgress { postValue(it?.run { this } ?: 0f) }
    }
}
