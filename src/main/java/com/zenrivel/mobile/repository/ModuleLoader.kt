/*
 * Loads a module by id and name through sendWithDefaults, marking loading first, then publishing
 * its result or error.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

class ModuleLoader(private val dataProvider: () -> DataRepository?) : ResponseLiveData<JsonObject>() {
    fun loadModule(moduleId: String, moduleName: String?) = dataProvider()?.run {
        setLoading()
        sendWithDefaults(moduleId, moduleName, { setResult(it) }, { setError(it) })
    }
}
