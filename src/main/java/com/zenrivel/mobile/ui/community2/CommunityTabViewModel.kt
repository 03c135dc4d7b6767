/*
 * Holds which of the four community tabs is selected, as LiveData the UI can observe.
 */
package com.zenrivel.mobile.ui.community2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class CommunityTabViewModel : ViewModel() {
    private val _tabState = MutableLiveData<CommunityState>()
    val tabState: LiveData<CommunityState> = _tabState

    data class CommunityState(
        val tabUIState: Tab = Tab.HOME
    ) {
        enum class Tab {
            HOME, EXPLORE, ACTIVITY, PROFILE
        }
    }

    /**
     * Starts on the home tab so observers receive a value as soon as they subscribe.
     */
    init {
        _tabState.value = CommunityState()
    }

    /**
     * Each select method sets a new state object rather than changing the old one; setting value
     * must happen on the main thread.
     */
    fun selectHome() {
        _tabState.value = CommunityState(CommunityState.Tab.HOME)
    }

    fun selectExplore() {
        _tabState.value = CommunityState(CommunityState.Tab.EXPLORE)
    }

    fun selectActivity() {
        _tabState.value = CommunityState(CommunityState.Tab.ACTIVITY)
    }

    fun selectProfile() {
        _tabState.value = CommunityState(CommunityState.Tab.PROFILE)
    }
}
