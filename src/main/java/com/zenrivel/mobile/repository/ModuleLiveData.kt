/*
 * Posts the object from loadCurrentPost; load yields null when no repository exists.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

class ModuleLiveData(dataProvider: () -> DataRepository?) : ProviderLiveData<JsonObject>(dataProvider) {
    fun load() = service?.loadCurrentPost { postValue(it) }
}
