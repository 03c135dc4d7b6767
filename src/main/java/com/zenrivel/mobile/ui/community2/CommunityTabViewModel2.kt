package com.zenrivel.mobile.ui.community2

class CommunityTabViewModel2 : CommunityActionController(clearOnStart = false) {
    /**
     * Lazy, so every read of delegate returns this same source.
     */
    private val model by lazy {
        RemoteCommunityDataSource(::dataStore)
    }

    override val delegate: CommunityStateHolder get() {
        return model
    }
}
