/*
 * Posts the content the repository fetches under the fixed name saboteur_buster.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

class SaboteurBusterLiveData(dataProvider: () -> DataRepository?) :
    ProviderLiveData<JsonObject>(dataProvider) {

    fun observeBuster() = provider()?.fetchContent("saboteur_buster", ::postValue)
}
