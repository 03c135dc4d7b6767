/*
 * Holds a lock state, level and progress, which default to locked at zero.
 */
package com.zenrivel.mobile.ui.viewmodel

class ScreenState(val uiState: LockState = LockState.LOCKED, val level: Int = 0, val progress: Int = 0) {
    enum class LockState {
        LOCKED, UNLOCKED
    }
}
