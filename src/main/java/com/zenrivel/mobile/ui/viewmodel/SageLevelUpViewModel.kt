/*
 * Tracks level-up data for one key, set through open. onDataStoreReady reads the lateinit sageKey
 * to build the LevelUpTracker, so open must have set it first or the read throws. From then on the
 * tracker observes the LiveData forever, and onCleared removes it. Data is fetched again on tool
 * or power-point data changes, and request code 90 clears the tracker's state.
 */
package com.zenrivel.mobile.ui.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import com.google.gson.JsonObject
import com.zenrivel.mobile.ui.social.levelup.LevelUpTracker

class SageLevelUpViewModel : BaseViewModel() {
    private val levelUpLiveData = SageLevelUpLiveData()
    lateinit var sageLevelUp: LevelUpTracker
    private lateinit var sageKey: String

    override fun onCleared() {
        super.onCleared()
        levelUpLiveData.removeObserver(sageLevelUp)
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        sageLevelUp = LevelUpTracker(sageKey)
        levelUpLiveData.observeForever(sageLevelUp)
        levelUpLiveData.loadLevelUp()
    }

    override fun onDataChange2(data: Intent?) {
        super.onDataChange2(data)
        when (data?.getStringExtra("data_type_extra")) {
            "tool_data_type", "power_points_data_type" -> levelUpLiveData.loadLevelUp()
        }
    }

    fun getLevelUpLiveData() = levelUpLiveData

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            90 -> {
                sageLevelUp.clearState()
            }
        }
    }

    fun updateFlag(key: String, flag: Boolean) {
        dataProvider?.setHighlight(key, flag)
    }

    fun open(context: Context, key: String) {
        // Set before initialize, because onDataStoreReady reads it.
        sageKey = key
        initialize(context)
    }

    inner class SageLevelUpLiveData : LiveData<JsonObject>() {
        fun loadLevelUp(){
            // Fetch failures are ignored, so the last posted value stays.
            dataProvider?.fetchItems(sageKey, this::postValue, {
            })
        }
    }
}
