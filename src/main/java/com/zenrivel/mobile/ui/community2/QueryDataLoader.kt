package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.data.PIDataProvider

class QueryDataLoader(
    private val dataProvider: () -> PIDataProvider?
) : CommunityStateHolder() {

    // A non-null query requests the next page, null loads the data from the start
    override fun onQueryChanged(query: String?) {
        // Each branch has its own loading flag, so a repeated request of the same kind is dropped
        // while one is pending.
        if (query != null && !state.isNextLoading) {
            setNextLoading()
            dataProvider()?.loadQueryPage(query, ::setNextPage, ::setNextError)
        }

        if (query == null && !state.isLoading) {
            setLoading()
            dataProvider()?.loadQueryPage(query, ::setData, ::setError)
        }
    }

}
