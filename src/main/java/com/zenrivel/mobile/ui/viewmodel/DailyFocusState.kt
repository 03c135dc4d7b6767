/*
 * Immutable state for the daily focus screen. By default it is LOADING with no data, date or
 * error, and the pending action is the third coach challenge.
 */
package com.zenrivel.mobile.ui.viewmodel

import com.google.gson.JsonObject

data class DailyFocusState(
    val uiState: UiState = UiState.LOADING,
    val data: JsonObject? = null,
    val date: String? = null,
    val error: Throwable? = null,
    val action: Action? = Action.SHOW_3RD_COACH_CHALLENGE
) {
    enum class Action {
        SHOW_DAILY_FOCUS,
        SHOW_1ST_COACH_CHALLENGE,
        SHOW_2ND_COACH_CHALLENGE,
        SHOW_3RD_COACH_CHALLENGE
    }

    enum class UiState {
        LOADING,
        DAY,
        LOCKED,
        SABOTEURS_SELECTION_REQUIRED,
        PROGRAM_NOT_STARTED,
        SUBSCRIPTION_REQUIRED,
        ERROR
    }
}
