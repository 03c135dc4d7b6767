/*
 * Main screen state holding the selected tab, which starts on DAILY_FOCUS.
 */
package com.zenrivel.mobile.ui.viewmodel

data class MainState(
    val tabUIState: MainTab = MainTab.DAILY_FOCUS
) {
    /**
     * Main screen available tabs.
     */
    enum class MainTab {
        DAILY_FOCUS,
        GYM,
        COMMUNITY,
        MODULES
    }
}
