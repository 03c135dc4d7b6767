/*
 * Loads details of one step in a module. It marks loading, then the repository calls setResult or
 * setError; with no repository, it does nothing and returns null.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

class StepDetailLoader(private val dataProvider:() -> DataRepository?) : ResponseLiveData<JsonObject>() {
    fun fetchStepDetail(
            moduleId: String,
            stepId: String,
            detail:String?): Unit? =
        dataProvider()?.run {
            setLoading()
            fetchStepDetails(moduleId, stepId, detail, this@StepDetailLoader::setResult, this@StepDetailLoader::setError, false)
        }
}
