/*
 * Authentication error codes the view models can report, with SOMETHING_WENT_WRONG set apart from
 * the specific ones.
 */
package com.zenrivel.mobile.ui.viewmodel

enum class AuthErrorCode {
    NO_INTERNET_CONNECTION,
    INVALID_CREDENTIALS,
    TOO_OFTEN,
    INVALID_PASSWORD_RESET_CODE,
    NICKNAME_IN_USE,
    ALREADY_SIGNED_UP,
    NOT_IN_THE_TEAM_LIST,
    INVALID_NICKNAME,
    INVALID_PASSWORD,
    VERSION_NOT_SUPPORTED,

    SOMETHING_WENT_WRONG
}
