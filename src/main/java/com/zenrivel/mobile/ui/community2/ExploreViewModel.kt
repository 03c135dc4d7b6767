/*
 * Hands query changes, resets, reloads and text edits to one composer, which is also returned as
 * the observable result stream.
 */
package com.zenrivel.mobile.ui.community2

import androidx.lifecycle.LiveData

class ExploreViewModel : CommunityBaseController() {
    private val commentComposer = CommentComposer(this::dataProvider)

    override fun onQueryChanged(query: String?) {
        commentComposer.onQueryChanged(query)
    }

    fun getResults(): LiveData<PageableResponse> {
        return commentComposer
    }

    fun clearSearch() {
        commentComposer.reset()
    }

    /**
     * Reloading reuses the query path with a null query instead of a separate refresh call.
     */
    fun reload() {
        commentComposer.onQueryChanged(null)
    }

    fun updateText(text: String?) {
        commentComposer.text = text
    }
}
