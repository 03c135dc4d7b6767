/*
 * Pages posts: a null token starts a first load into setData/setError, while any other token loads
 * the next page into setNextPage/setNextError; either request is skipped while its own kind of
 * load is running.
 */
package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.data.PIDataProvider

class MemberPager(private val dataProvider: () -> PIDataProvider?) : CommunityStateHolder() {

    override fun onQueryChanged(pageToken: String?) {
        if (pageToken == null) {
            if (!state.isLoading) {
                setLoading()
                dataProvider()?.fetchPostForUser(pageToken, this::setData, this::setError)
            }
        } else {
            if (!state.isNextLoading) {
                setNextLoading()
                dataProvider()?.fetchPostForUser(pageToken, this::setNextPage, this::setNextError)
            }
        }

    }
}
