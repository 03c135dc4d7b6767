/*
 * Publishes PIResponse snapshots and mirrors the newest in a private field that isLoading and
 * modify read without waiting for postValue to deliver. setError and setLoading copy that
 * snapshot, so the last result survives; setResult replaces it entirely.
 */
package com.zenrivel.mobile.repository

import androidx.lifecycle.LiveData

open class ResponseLiveData<T> : LiveData<PIResponse<out T>>() {
    private var response: PIResponse<out T> = PIResponse(null, null, false)

    protected val realResponse: PIResponse<T>
        get() {
            @Suppress("UNCHECKED_CAST")
            return response as PIResponse<T>
        }

    val isLoading: Boolean
        get() {
            return response.isLoading
        }

    /**
     * Runs only when a result exists; a null return from the change leaves state untouched.
     */
    fun modify(modification: (T) -> T?) {
        response.result?.run {
            modification.invoke(this)?.apply { setResult(this) }
        }
    }

    fun setError(error: Throwable) {
        val value = response.copy(error = error, isLoading = false)
        postValue(value)
        response = value
    }

    // Keeps the last result while loading.
    fun setLoading() {
        val response = this.response.copy(error = null, isLoading = true)
        postValue(response)
        this.response = response
    }

    fun setResult(result: T) {
        val value = PIResponse(result, null, false)
        postValue(value)
        response = value
    }
}
