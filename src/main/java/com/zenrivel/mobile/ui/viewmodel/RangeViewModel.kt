/*
 * Records timed exercise entries and sessions through the data provider and streams a progress
 * value over a window of days set by init. Once the data store is ready, the provider's reps delta
 * for that window is posted to progressUpdates.
 */
package com.zenrivel.mobile.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import com.zenrivel.mobile.util.formatDay
import java.util.UUID

class RangeViewModel : BaseViewModel() {

    inner class ProgressUpdatesLiveData : LiveData<Float>() {

        private fun postProgress(x: Float) {
            postValue(x)
        }

        fun observeProgress() {
            // Reads days at call time, so init must set it before this runs.
            dataProvider?.loadRepsDelta(days) { postProgress(it) }
        }

    }

    val progressUpdates = ProgressUpdatesLiveData()
    private var days = 0

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        progressUpdates.observeProgress()
    }

    fun logEvent(id: String, type: String, value: Int) {
        val entryId = UUID.randomUUID().toString()
        // One timestamp feeds both the time and its formatted day so they agree.
        val now = System.currentTimeMillis()
        dataProvider?.createEntryWithDefaults(entryId, type, now, id, now.formatDay(), value)
    }

    fun logSession(id: String, value: Int, type: String) {
        dataProvider?.createRecordWithDefaults(value, type, id, System.currentTimeMillis().formatDay())
    }

    fun init(context: Context, duration: Int) {
        days = duration
        initialize(context)
    }

    fun updateTarget(day: String, target: String) {
        dataProvider?.linkRecordsWithDefaults(day, target)
    }

}

/** The audio congratulation screen's name for this view model. */
typealias StatsViewModel = RangeViewModel
