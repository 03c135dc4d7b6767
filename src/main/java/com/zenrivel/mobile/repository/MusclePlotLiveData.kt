/*
 * Posts the muscle plot data the repository loads, unless the provider returns null.
 */
package com.zenrivel.mobile.repository

class MusclePlotLiveData(dataProvider: () -> DataRepository?) :
        ProviderLiveData<PQMusclePlotData>(dataProvider) {

    fun observePlot() {
        provider()?.loadMusclePlotData(::postValue)
    }
}
