/*
 * Immutable registration form snapshot; every field starts empty, step at INIT.
 */
package com.zenrivel.mobile.ui.viewmodel

data class RegistrationState(
    val uiState: AuthStep = AuthStep.INIT,
    val email: String? = null,
    val firstName: String? = null,
    val error: RegistrationError? = null,
    val code: String? = null
)
