/*
 * Moves a step state through an email-based lookup: INIT once the API is ready, CHECKING while the
 * fetch by email runs, then SUCCESS or ERROR, and FINISH when an activity returns with request
 * code 10.
 */
package com.zenrivel.mobile.ui.viewmodel

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class EmailCheckViewModel : BaseViewModel() {

    private val state = MutableLiveData<StepState>()

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
        if (requestCode == 10) {
            state.postValue(StepState.FINISH)
        }
    }

    override fun onApiReady() {
        super.onApiReady()
        state.postValue(StepState.INIT)
    }

    fun checkEmail(email: String) {
        state.postValue(StepState.CHECKING)
        dataProvider?.fetchAssessmentByEmail(email, { assessment ->
            apiClient?.saboteursAssessment = assessment
            // The assessment is stored on apiClient before SUCCESS is posted, so observers
            // reacting to SUCCESS can read it.
            state.postValue(StepState.SUCCESS)
        }) {
            state.postValue(StepState.ERROR)
        }
    }

    fun getState(): LiveData<StepState> {
        return state
    }
}
