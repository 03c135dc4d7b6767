/*
 * Runs post searches into this LiveData, picking the provider call by which id is given.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonObject
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.ResponseLiveData

class SearchLoader(private val dataProvider: () -> PIDataProvider?) : ResponseLiveData<JsonObject>() {

    /**
     * Returns the provider, so a null return means no search was started.
     */
    fun search(userId: String?, groupId: String?, text: String, group: ArrayList<JsonObject>?): PIDataProvider? {
        val data = dataProvider.invoke()

        if (data != null) {
            setLoading()
            when {
                // userId wins over groupId, so when both are set, syncPosts runs; when neither is
                // set, uploadList runs.
                userId != null -> data.syncPosts(userId, text, group, this::setResult, this::setError)
                groupId != null -> data.uploadEntries(groupId, text, group, this::setResult, this::setError)
                else -> data.uploadList(text, group, this::setResult, this::setError)
            }
        }

        return data
    }
}
