package com.zenrivel.mobile.ui.viewmodel

import android.content.Intent
import com.zenrivel.mobile.repository.SaboteurBusterLiveData
import com.zenrivel.mobile.ui.viewmodel.levelup.LevelUpState
import com.zenrivel.mobile.ui.social.levelup.LevelUpTracker

class LevelUpActivity : BaseViewModel() {

    val levelUpData = SaboteurBusterLiveData(dataProviderRef)
    val sageLevelUpState: LevelUpState = LevelUpTracker("saboteur_buster")

    override fun onCreated() {
        super.onCreated()
        // The tracker observes only until onDataStoreReady removes it. The cast throws if the
        // property holds another LevelUpState type.
        levelUpData.observeForever(sageLevelUpState as LevelUpTracker)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 32 clears the saboteur_buster level-up state.
            32 -> sageLevelUpState.clearState()
        }
    }

    override fun onDataChange2(intent: Intent?) {
        super.onDataChange2(intent)
        // Only power point or tool changes reload the buster data.
        when (intent?.getStringExtra("data_type_extra")) {
            "power_points_data_type",
            "tool_data_type" -> levelUpData.observeBuster()
        }
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        levelUpData.removeObserver(sageLevelUpState as LevelUpTracker)
        levelUpData.observeBuster()
    }

    fun saveFlag(key: String, value: Boolean) {
        dataStore?.setHighlight(key, value)
    }
}
