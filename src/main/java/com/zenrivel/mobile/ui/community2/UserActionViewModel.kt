/*
 * Loads pages of user actions from a repository created on demand, tracking first-page and
 * next-page loading separately. Every attachment in each fetched page is marked as read before the
 * page is stored.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.DataRepository
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.util.toJsonObjects

class UserActionViewModel(
    private val dataProviderFactory: () -> DataRepository?
) : CommunityStateHolder() {

    // A null key loads the first page, any other key the next one
    override fun onQueryChanged(query: String?) {
        // A request is dropped while the same kind of load is already running, so first-page and
        // next-page loads never stack.
        if (query == null) {
            if (state.isLoading) {
                return
            }
            setLoading()
            // The null query is passed on unchanged as the key for the first page.
            dataProviderFactory()?.fetchByKeyWithDefaults(query, {
                markAllAsRead(it)
                setData(it)
            }, {
                setError(it)
            })

        } else {
            if (state.isNextLoading) {
                return
            }
            setNextLoading()
            dataProviderFactory()?.fetchByKeyWithDefaults(query, {
                markAllAsRead(it)
                setNextPage(it)
            }, {
                setNextError(it)
            })
        }
    }

    /**
     * A null message or null attachments leave nothing to mark.
     */
    private fun markAllAsRead(message: JsonObject?) {
        message?.let { PostUtils.getAttachments(it) }?.toJsonObjects()?.forEach {
            PostUtils.setMarkedRead(it, true)
        }
    }

}
