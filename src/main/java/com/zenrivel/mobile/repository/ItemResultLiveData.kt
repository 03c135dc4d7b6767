package com.zenrivel.mobile.repository

import com.google.gson.JsonArray as i_2

class ItemResultLiveData(private val dataProvider: () -> DataRepository?) : ResponseLiveData<i_2>() {
    /**
     * Without a repository nothing is posted, not even the loading state.
     */
    fun load() = dataProvider()?.run {
        setLoading()
        loadFeed({ setResult(it) }, { setError(it) }, false)
    }
}
