/*
 * Holds the latest feature-flag map fetched from the repository and derives per-key boolean
 * streams from it. Call refresh to fetch, and every flagFor stream then re-emits from the new map.
 */
package com.zenrivel.mobile.repository

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

class FlagLiveData(dataProvider: () -> DataRepository?) : ProviderLiveData<Map<String, Boolean>>(dataProvider) {

    // Maps the flag set to the flag stored under [key], false when missing.
    fun flagFor(key: String): LiveData<Boolean> = Transformations.map(this, FlagMapper(key))

    fun refresh() {
        // Does nothing when the provider yields null; postValue lets the callback run off the main
        // thread.
        service?.apply { getFeatureFlags { flags -> postValue(flags) } }
    }

    private class FlagMapper(private val key: String) : Function<Map<String, Boolean>, Boolean> {
        override fun apply(input: Map<String, Boolean>): Boolean = lookup(input)

        private fun lookup(flags: Map<String, Boolean>): Boolean = flags[key] ?: false
    }
}
