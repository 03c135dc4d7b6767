/*
 * Reads the repository's status map directly on each refresh and posts it, or posts null when the
 * provider returns null.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

class StatusMapLiveData(dataProvider: () -> DataRepository?) :
    ProviderLiveData<Map<String, JsonObject>>(dataProvider) {

    fun refreshStatus() {
        postValue(provider()?.getStatusMap())
    }
}
