/*
 * Pairs an auth error code with optional JSON details.
 */
package com.zenrivel.mobile.ui.viewmodel

data class RegistrationError(
    val errorCode: AuthErrorCode,
    val meta: com.google.gson.JsonObject? = null
)
