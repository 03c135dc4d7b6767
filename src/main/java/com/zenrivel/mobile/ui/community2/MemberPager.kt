package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.data.PIDataProvider

class MemberPager(private val dataProvider: () -> PIDataProvider?) : CommunityStateHolder() {

    override fun loadPage(pageToken: String?) {
        // A null token reloads from the first page and replaces the data. A token appends the next
        // page. Each branch has its own loading flag, so repeat calls made while a load runs are
        // ignored.
        if (pageToken == null) {
            if (!pagingState.isLoading) {
                resetPages()
                dataProvider()?.fetchPostForUser(pageToken, this::setData, this::setError)
            }
        } else {
            if (!pagingState.isLoadingNext) {
                beginNextPage()
                dataProvider()?.fetchPostForUser(pageToken, this::setNextPage, this::setNextError)
            }
        }

    }
}
