/*
 * Requests one component from the repository and reports loading, then its result or error,
 * through this response live data.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

class ComponentLiveData(private val provider: () -> DataRepository?) :
    ResponseLiveData<JsonObject>() {


    fun fetchStep(
        moduleId: String,
        stepId: String,
        componentId: String,
        extra: String?
    ) = provider()?.run {
        // Set before the request so the later result or error callback replaces the loading state.
        setLoading()
        fetchComponent(
            moduleId,
            stepId,
            componentId,
            extra,
            ::setResult,
            ::setError,
            false
        )
    }
}
