package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.repository.ItemResultLiveData

class ProgressViewModel : BaseViewModel() {

    /**
     * A property reference, so dataProvider is read at load time, not at construction.
     */
    val progressSource = ItemResultLiveData(::dataProvider)

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        progressSource.load()
    }

}

/** The all-reflections screen's name for this view model. */
typealias ReflectionsViewModel = ProgressViewModel
