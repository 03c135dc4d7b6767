package com.zenrivel.mobile.ui.community2

class CommunityTabViewModel2 : CommunityActionController(listener = false) {
    /**
     * Lazy, so every createModel call returns this same source.
     */
    private val model by lazy {
        RemoteCommunityDataSource(::dataStore)
    }

    override fun createModel(): CommunityStateHolder {
        return model
    }
}
