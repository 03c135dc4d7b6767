/*
 * Sends a component's progress to the repository to be saved, and reports loading, then the
 * repository's result or error, through this response live data.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

class ProgressLiveData(private val provider: () -> DataRepository?) :
    ResponseLiveData<JsonObject>() {


    fun fetchProgress(
        moduleId: String,
        progressId: String,
        component: JsonObject,
        progress: JsonObject
    ) = provider()?.run {
        setLoading()
        saveProgress(
            moduleId,
            progressId,
            component,
            progress,
            ::setResult,
            ::setError
        )
    }
}
