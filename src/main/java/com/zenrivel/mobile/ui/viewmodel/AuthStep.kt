/*
 * Stages of an authentication flow; sign-up, sign-in, code sending and password reset each have an
 * in-progress state after them.
 */
package com.zenrivel.mobile.ui.viewmodel

/**
 * Authentication flow steps.
 */
enum class AuthStep {
    INIT,
    CHECKING_EMAIL,
    SIGN_UP,
    SIGNING_UP,
    SIGN_IN,
    SIGNING_IN,
    SEND_CODE,
    SENDING_CODE,
    SET_NEW_PASSWORD,
    SETTING_NEW_PASSWORD,
    VERIFICATION_ERROR,
    COMPLETE
}
