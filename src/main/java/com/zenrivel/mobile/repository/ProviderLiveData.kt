/*
 * LiveData base whose service getter calls the provider anew on every access, never caching it.
 */
package com.zenrivel.mobile.repository

import androidx.lifecycle.LiveData

open class ProviderLiveData<T>(protected val provider: () -> DataRepository?) : LiveData<T>() {
    protected val service: DataRepository?
        get() {
            return provider()
        }
}
