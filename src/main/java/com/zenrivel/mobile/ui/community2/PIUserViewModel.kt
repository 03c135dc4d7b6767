/*
 * Holds one ModuleLiveData of a JSON object, hands it out as read-only LiveData through getPost,
 * and tells it to load once the base class reports the data store ready.
 */
package com.zenrivel.mobile.ui.community2

import androidx.lifecycle.LiveData
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.ModuleLiveData
import com.zenrivel.mobile.ui.viewmodel.BaseViewModel

class PIUserViewModel : BaseViewModel() {

    /**
     * The lambda reads dataProvider each time it is called, not when this field is created.
     */
    private val postLiveData = ModuleLiveData { dataProvider }

    fun getPost(): LiveData<JsonObject> {
        return postLiveData
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()

        postLiveData.load()
    }
}
