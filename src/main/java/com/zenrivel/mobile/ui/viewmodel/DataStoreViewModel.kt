/*
 * Routes module-screen saves to two live results that share one data provider: step values go
 * through one and progress snapshots through the other, and screens observe the matching read-only
 * LiveData for each response.
 */
package com.zenrivel.mobile.ui.viewmodel

import androidx.lifecycle.LiveData
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.ComponentLiveData
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.ProgressLiveData

class DataStoreViewModel : BaseViewModel() {

    /**
     * Passes the property reference, not its value, so the loader can read the provider once it is
     * set.
     */
    private val dataStore2 = ComponentLiveData(::dataProvider)
    private val cacheStore = ProgressLiveData(::dataProvider)

    val dataStoreLive: LiveData<PIResponse<out JsonObject>>
        get() = dataStore2

    val cacheStoreLive: LiveData<PIResponse<out JsonObject>>
        get() = cacheStore

    fun saveProgress(moduleId: String, progressId: String, component: JsonObject, progress: JsonObject) {
        cacheStore.fetchProgress(moduleId, progressId, component, progress)
    }

    fun saveStep(moduleId: String, stepId: String, componentId: String, value: String?) {
        dataStore2.fetchStep(moduleId, stepId, componentId, value)
    }

}

/** The module screens' name for this view model. */
typealias ComponentViewModel = DataStoreViewModel
