package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.data.PIDataProvider

class DataPageLoader(
    private val dataProvider: () -> PIDataProvider?
) : CommunityStateHolder() {

    // A non-null query requests the next page, null loads the data from the start
    override fun onQueryChanged(query: String?) {
        // A next-page request and a first-page reload check separate flags, so both can be pending
        // at once.
        if (query != null && !state.isNextLoading) {
            setNextLoading()
            dataProvider()?.loadDataPage(query, ::setNextPage, ::setNextError)
        }

        if (query == null && !state.isLoading) {
            setLoading()
            dataProvider()?.loadDataPage(query, ::setData, ::setError)
        }
    }

}
