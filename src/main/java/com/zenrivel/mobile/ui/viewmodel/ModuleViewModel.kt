/*
 * Exposes one module's loaded data as LiveData, plus a second loader for the steps of a run. Both
 * loaders get a reference to dataProvider rather than its value, so they can reach the provider
 * once initialize has set it.
 */
package com.zenrivel.mobile.ui.viewmodel

import androidx.lifecycle.LiveData
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.ModuleLoader
import com.zenrivel.mobile.repository.ModuleLoader2
import com.zenrivel.mobile.repository.PIResponse

class ModuleViewModel() : BaseViewModel() {

    private val moduleHolder = ModuleLoader(this::dataProvider)

    val moduleData: LiveData<PIResponse<out JsonObject>> = moduleHolder

    /** The module with the steps of one run (ModuleActivity). */
    val repository = ModuleLoader2(this::dataProvider)

    fun saveModuleTitle(moduleId: String, title: String) {
        moduleHolder.loadModule(moduleId, title)
    }
}
