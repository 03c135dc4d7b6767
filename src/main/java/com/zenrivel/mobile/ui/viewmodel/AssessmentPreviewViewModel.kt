package com.zenrivel.mobile.ui.viewmodel

import androidx.lifecycle.LiveData
import com.zenrivel.mobile.repository.ValuePoster

internal class AssessmentPreviewViewModel : BaseViewModel() {
    /**
     * The tracker starts observing only once the data store is ready, not at construction.
     */
    private val tracker = ValuePoster(::dataProvider)
    private val stateData = StateLiveData()

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        tracker.observeProvider()
    }

    override fun onApiReady() {
        super.onApiReady()
        stateData.setState(AssessmentScreen.ASSESSMENT_PREVIEW)
    }

    fun getTracker() = tracker

    /**
     * Makes setValue public. Like any LiveData setValue, it must run on the main thread.
     */
    class StateLiveData : LiveData<AssessmentScreen>() {
        fun setState(state: AssessmentScreen) {
            setValue(state)
        }
    }
}
