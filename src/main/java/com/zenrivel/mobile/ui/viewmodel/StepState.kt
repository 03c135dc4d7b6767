/*
 * Possible states of a step: INIT, CHECKING, ERROR, SUCCESS and FINISH.
 */
package com.zenrivel.mobile.ui.viewmodel

enum class StepState {
    INIT, CHECKING, ERROR, SUCCESS, FINISH
}
