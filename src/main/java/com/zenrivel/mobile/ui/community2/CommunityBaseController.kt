package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.ui.viewmodel.BaseViewModel

abstract class CommunityBaseController : BaseViewModel() {

    /**
     * Same as onQueryChanged(null), which resets to an unfiltered query.
     */
    fun clearQuery() {
        onQueryChanged(null)
    }

    abstract fun onQueryChanged(query: String?)

}
