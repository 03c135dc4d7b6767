/*
 * Registration actions: start state, close the flow, or log in.
 */
package com.zenrivel.mobile.ui.viewmodel

enum class RegistrationAction {
    INIT, CLOSE, LOGIN
}
