package com.zenrivel.mobile.ui.community2

import androidx.lifecycle.LiveData

class CommunityViewModel : CommunityBaseController() {

    /**
     * Created on first access only.
     */
    private val viewModel by lazy {
        DataPageLoader(this::dataProvider)
    }

    /**
     * Touching viewModel here creates the loader even if the feed was never read.
     */
    override fun onCleared() {
        super.onCleared()
        viewModel.onQueryChanged(null)
    }

    val feed: LiveData<PageableResponse>
        get() = viewModel

    override fun onQueryChanged(query: String?) {
        viewModel.onQueryChanged(query)
    }
}
