/*
 * Posts the PQMuscle delivered by loadDailySummary when a repository exists.
 */
package com.zenrivel.mobile.repository

class MuscleLiveData(dataProvider: () -> DataRepository?) : ProviderLiveData<PQMuscle>(dataProvider) {
    fun load() {
        service?.loadDailySummary { postValue(it) }
    }
}
