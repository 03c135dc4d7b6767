/*
 * Loads the gym item list at construction and loads it again whenever a data-change broadcast
 * carries gym_data_type. The broadcast receiver is unregistered in onCleared. Setting changes go
 * straight to the repository and do nothing when it is null.
 */
package com.zenrivel.mobile.ui.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.zenrivel.mobile.repository.DataChangeReceiver
import com.zenrivel.mobile.repository.ItemListLiveData
import com.zenrivel.mobile.data.PIDataProvider

class GymDataViewModel(private val repository: PIDataProvider?, context: Context) : ViewModel() {
    private val gymLoader = ItemListLiveData(this::repository)
    private val dataChangeReceiver = DataChangeReceiver(context, this::onDataChange)

    init {
        gymLoader.load()
    }

    private fun onDataChange(intent: Intent?) {
        // Other data types and a null intent are ignored.
        when (intent?.getStringExtra("data_type_extra")) {
            "gym_data_type" -> gymLoader.load()
        }
    }

    override fun onCleared() {
        super.onCleared()
        dataChangeReceiver.unregister()
    }

    fun getGymLoader(): ItemListLiveData {
        return gymLoader
    }

    fun updateSetting(key: String?, value: Boolean) {
        repository?.setToolEnabled(key, value)
    }
}
