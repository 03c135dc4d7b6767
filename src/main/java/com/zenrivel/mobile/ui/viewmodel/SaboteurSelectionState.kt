/*
 * Three saboteur selection outcomes: selected, not selected, or assessment not found.
 */
package com.zenrivel.mobile.ui.viewmodel

enum class SaboteurSelectionState {
    SABOTEURS_SELECTED,
    SABOTEURS_NOT_SELECTED,
    SABOTEURS_ASSESSMENT_NOT_FOUND
}
