/*
 * Exposes a paged community feed as LiveData and forwards every query change to one lazily built
 * page loader.
 */
package com.zenrivel.mobile.ui.community2

import androidx.lifecycle.LiveData

class CommunityViewModel : CommunityBaseController() {

    private val viewModel by lazy {
        // The loader gets a reference to dataProvider, so it reads the current provider value each
        // time it uses it.
        DataPageLoader(this::dataProvider)
    }

    /**
     * The first page loads once the data store is ready.
     */
    override fun onDataStoreReady() {
        super.onDataStoreReady()
        viewModel.onQueryChanged(null)
    }

    val feed: LiveData<PageableResponse>
        get() = viewModel

    override fun onQueryChanged(query: String?) {
        viewModel.onQueryChanged(query)
    }
}
