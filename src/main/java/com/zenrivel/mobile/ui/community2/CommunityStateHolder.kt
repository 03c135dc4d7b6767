/*
 * Holds a paged post response as LiveData and keeps the latest value in a private field, which
 * each setter replaces with a copy before publishing it through setValue. The loading setters
 * clear the matching error, and the error setters clear the matching loading flag. Controllers
 * edit posts only through modify, and subclasses decide how onQueryChanged loads.
 */
package com.zenrivel.mobile.ui.community2

import androidx.lifecycle.LiveData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils

abstract class CommunityStateHolder : LiveData<PageableResponse>() {

    // Changes are handed to observers through m() before they are stored
    private var response = PageableResponse()

    abstract fun onQueryChanged(query: String?)

    /**
     * The lambda receives the stored array itself, so in-place edits stay even if it returns null;
     * only a non-null result is published.
     */
    fun modify(modification: (JsonArray) -> JsonArray?) {
        val data = response.data ?: return
        val modified = modification(data) ?: return
        response = response.copy(data = modified).also { setValue(it) }
    }

    fun reset() {
        response = PageableResponse().also { setValue(it) }
    }

    fun setLoading() {
        response = response.copy(isLoading = true,
            error = null
        ).also { setValue(it) }
    }

    /**
     * Stores meta without calling setValue, so observers only see it with the next published
     * change.
     */
    fun addPendingItem(message: JsonObject?) {
        response = response.copy(meta = message)
    }

    fun setError(error: Throwable) {
        response = response.copy(isLoading = false,
            error = error
        ).also { setValue(it) }
    }

    fun setData(message: JsonObject?) {
        response = response.copy(
            data = PostUtils.toMediaList(message),
            isLoading = false,
            error = null,
            nextPage = PostUtils.getPageKey(PostUtils.getContentItem(message))
        ).also { setValue(it) }
    }

    protected val state: PageableResponse get() {
        return response
    }

    fun setNextError(error: Throwable) {
        response = response.copy(isNextLoading = false,
            nextError = error
        ).also { setValue(it) }
    }

    fun setNextLoading() {
        response = response.copy(isNextLoading = true,
            nextError = null
        ).also { setValue(it) }
    }

    fun setNextPage(value: JsonObject?) {
        val extra = value?.let { PostUtils.toMediaList(it) }
        extra ?: return
        // Appends to a deep copy, so an already published response keeps its own array. For
        // example, 20 loaded posts plus a page of 10 give a new array of 30.
        val nested = response.data?.deepCopy() ?: return
        response = response.copy(nextPage = PostUtils.getPageKey(PostUtils.getContentItem(value)),
            nextError = null,
            isNextLoading = false,
            data = nested.apply {
                addAll(extra)
            }).also { setValue(it) }
    }

}
