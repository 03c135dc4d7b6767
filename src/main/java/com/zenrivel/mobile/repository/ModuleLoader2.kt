/*
 * Loads one module by id and name. It marks loading first, and the repository answers through
 * setResult or setError.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

class ModuleLoader2(private val dataProvider:() -> DataRepository?) : ResponseLiveData<JsonObject>() {
    fun loadModule(moduleId: String, name: String?): Unit? = dataProvider()?.run {
            setLoading()
            fetchModule(moduleId, name, this@ModuleLoader2::setResult, this@ModuleLoader2::setError, false)
        }
}
