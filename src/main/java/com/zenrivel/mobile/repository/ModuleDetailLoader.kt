/*
 * Loads one module's detail. It marks loading, then the repository reports to setResult or
 * setError; with no repository, it returns null.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

internal class ModuleDetailLoader(
        private val dataProvider:() -> DataRepository?) : ResponseLiveData<JsonObject>() {
    fun fetchModuleDetail(moduleId: String, version: String?): Unit? = dataProvider()?.run {
            setLoading()
            fetchModuleDetail(moduleId, version, this@ModuleDetailLoader::setResult, this@ModuleDetailLoader::setError)
        }
}
