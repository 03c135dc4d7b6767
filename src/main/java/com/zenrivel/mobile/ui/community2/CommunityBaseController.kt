package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.ui.viewmodel.BaseViewModel

abstract class CommunityBaseController : BaseViewModel() {

    /**
     * Same as onQueryChanged(null), which resets to an unfiltered query.
     */
    fun refresh() {
        onQueryChanged(null)
    }

    abstract fun onQueryChanged(query: String?)

    /** The provider under the name the community view models use. */
    protected val dataStore: PIDataProvider?
        get() = dataProvider

}
