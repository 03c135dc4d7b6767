/*
 * Fetches one step's data by module and step id. It marks loading before the repository reports to
 * setResult or setError.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

class StepLoader(private val dataProvider:() -> DataRepository?) : ResponseLiveData<JsonObject>() {
    fun fetchStep(moduleId: String, stepId: String, stepData: String?): Unit? = dataProvider()?.run {
            setLoading()
            fetchStepData(moduleId, stepId, stepData, this@StepLoader::setResult, this@StepLoader::setError, false)
        }
}
