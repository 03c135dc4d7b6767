/*
 * Loads paginated detail responses from the repository, with separate flags for the first page and
 * for later pages. A null path starts a fresh first page whose result goes to setData; a non-null
 * path is a next-page request whose result goes to setNextPage.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.DataRepository

class PagedDataLoader constructor(private val dataProvider: () -> DataRepository?) : CommunityStateHolder() {

    override fun onQueryChanged(urlPath: String?) {
        if (urlPath == null) {
            // While a first-page request is pending, a repeat is ignored, so a double refresh
            // sends one call; next pages are guarded only by isNextLoading.
            if (!state.isLoading) {
                // first page
                setLoading()
                this.dataProvider()?.getDetail(
                    urlPath = urlPath,
                    callback = { response: JsonObject? ->
                        setData(response)
                    },
                    errorCallback = { error: Throwable ->
                        setError(error)
                    }
                )
            }
        } else if (!state.isNextLoading) {
            // subsequent pages
            setNextLoading()
            this.dataProvider()?.getDetail(
                urlPath = urlPath,
                callback = { response: JsonObject? ->
                    setNextPage(response)
                },
                errorCallback = { error: Throwable ->
                    setNextError(error)
                }
            )
        }
    }
}
