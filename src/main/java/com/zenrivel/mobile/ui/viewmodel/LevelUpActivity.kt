/*
 * Keeps a LevelUpTracker registered on the saboteur-buster data while this view model lives. It
 * attaches once the data store is ready, calls observeBuster again when power-points or tool data
 * change, and detaches when the view model is cleared.
 */
package com.zenrivel.mobile.ui.viewmodel

import android.content.Intent
import com.zenrivel.mobile.repository.SaboteurBusterLiveData
import com.zenrivel.mobile.ui.social.levelup.LevelUpTracker

class LevelUpActivity : BaseViewModel() {

    val levelUpData = SaboteurBusterLiveData(::dataProvider)
    val sageLevelUpState = LevelUpTracker("saboteur_buster")

    override fun onCleared() {
        super.onCleared()
        // observeForever has no lifecycle owner, so removing the observer here is what stops the
        // tracker from getting updates after the view model is gone.
        levelUpData.removeObserver(sageLevelUpState as LevelUpTracker)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            32 -> sageLevelUpState.clearState()
        }
    }

    override fun onDataChange2(intent: Intent?) {
        super.onDataChange2(intent)
        when (intent?.getStringExtra("data_type_extra")) {
            "power_points_data_type",
            "tool_data_type" -> levelUpData.observeBuster()
        }
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        levelUpData.observeForever(sageLevelUpState as LevelUpTracker)
        levelUpData.observeBuster()
    }

    fun saveFlag(key: String, value: Boolean) {
        dataProvider?.setHighlight(key, value)
    }
}
