/*
 * Exposes a comment list as response LiveData with two entry points. retry reloads the list
 * through the loader. load clears the flagged mark on the current value and asks the provider to
 * fetch comments, ignoring both callbacks.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonObject
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.ResponseLiveData
import com.zenrivel.mobile.repository.setFlagged
import com.zenrivel.mobile.ui.viewmodel.BaseViewModel

class CommentListViewModel : BaseViewModel() {

    private val loader = CommentListLoader { dataProvider }

    val comments: ResponseLiveData<JsonObject>
        get() = loader

    fun retry() {
        loader.fetch()
    }

    fun load() {
        loader.modify { it.setFlagged(false); it }

        dataProvider?.fetchComments({}, {})
    }

    private class CommentListLoader(private val dataProvider: () -> PIDataProvider?) : ResponseLiveData<JsonObject>() {
        /**
         * When no provider is available nothing happens, not even setLoading.
         */
        fun fetch() {
            dataProvider()?.let { dataRepository ->
                setLoading()
                dataRepository.fetchAllWithDefaults({
                    setResult(it)
                }, {
                    setError(it)
                })
            }
        }
    }
}
