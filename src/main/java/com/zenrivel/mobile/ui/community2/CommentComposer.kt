/*
 * Sends the entered text through the data provider and keeps the result as paged community state.
 * A null cursor starts the first page and shows the text as a pending item. A non-null cursor
 * requests the next page. Each branch is skipped while its own load is running or when no provider
 * is available.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonObject
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.setMessageText

class CommentComposer(
    private val dataProvider: () -> PIDataProvider?
) : CommunityStateHolder() {

    /**
     * Read at each request, so changing it between pages changes what later pages send.
     */
    var text: String? = null

    override fun onQueryChanged(cursor: String?) {
        if (cursor == null) {
            if (!state.isLoading) {
                dataProvider()
                    ?.let {
                        // Show the entered text as a pending item while the first page loads
                        val message = JsonObject()
                        message.setMessageText(text)
                        addPendingItem(message)
                        setLoading()
                        it.sendPost(text, cursor, this::setData, this::setError)
                    }
            }
        } else {
            if (!state.isNextLoading) {
                dataProvider()?.let {
                    setNextLoading()
                    it.sendPost(text, cursor, this::setNextPage, this::setNextError)
                }
            }
        }
    }
}
