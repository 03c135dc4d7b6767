/*
 * Runs an email-first sign-in, sign-up and password-reset flow and exposes its progress as one
 * RegistrationState through LiveData. lookupAccount routes to sign-in, sign-up or a verification
 * error based on the account status that AuthService returns. The public actions call AuthService
 * with a success callback and a failure callback. Failures go through handleError into emitAction,
 * which maps the error and steps back from the step in progress. A successful login or reset saves
 * the tokens in UserPreferences, asks Firebase for a push token, then moves to COMPLETE. Every
 * change copies currentState and publishes the copy.
 */
package com.zenrivel.mobile.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonObject
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.zenrivel.mobile.api.ApiException
import com.zenrivel.mobile.api.AuthService
import com.zenrivel.mobile.repository.getAccountStatus
import com.zenrivel.mobile.repository.getAccessToken
import com.zenrivel.mobile.repository.getInactiveEmail
import com.zenrivel.mobile.repository.getRefreshToken
import com.zenrivel.mobile.preferences.UserPreferences
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class AuthViewModel : ViewModel() {

    /**
     * Kept private so only this class changes state; observers read it through stateLiveData.
     */
    private val liveState: MutableLiveData<RegistrationState> = MutableLiveData()
    private val authRepository: AuthService = AuthService()

    val stateLiveData: LiveData<RegistrationState> get() = liveState
    /**
     * Applied to the nickname, not an email. It allows one or more letters, digits, underscores,
     * hyphens or dots, so "team.lead-2" passes and "a b" fails.
     */
    private val emailPattern = "^[\\w-.]+\$".toRegex()

    /**
     * Holds the latest state. Each transition builds a copy from it and then publishes that copy.
     */
    private var currentState: RegistrationState = RegistrationState()

    init {
        // Publishes the default state at once, so the first observer gets a value.
        liveState.value = currentState
    }

    private fun registerPushToken(context: Context, user: JsonObject) {
        val preferences = UserPreferences(context)
        // Both tokens are saved before the push-token request, so they stay saved even if that
        // request fails.
        preferences.token = user.getAccessToken()
        preferences.refreshToken = user.getRefreshToken()
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(PushTokenListener(preferences, user))
    }

    /**
     * Inner class so it can update the view model's currentState and liveState.
     */
    private inner class PushTokenListener(
        private val prefs: UserPreferences,
        user: JsonObject
    ) : OnCompleteListener<InstanceIdResult> {
        override fun onComplete(task: Task<InstanceIdResult>) {
            // A failed token request still completes sign-in, with no push token.
            if (task.isSuccessful) {
                // Stays null when the task succeeds but has no result.
                prefs.firebaseToken = task.result?.token
            }
            currentState = currentState.copy(uiState = AuthStep.COMPLETE)
            // postValue hands the update to the main thread instead of setting it at once.
            liveState.postValue(currentState)

        }
    }

    // Falls back to the step that was in progress when the error occurred
    private fun emitAction(error: RegistrationError?) {
        // Reads the step still on screen, so a failure sends the user back to the form they came
        // from. For example, an error during SIGNING_IN returns to SIGN_IN, and an error during
        // CHECKING_EMAIL returns to INIT. A null state, or any step not listed here, ends at INIT.
        val uiState =
            when (liveState.value?.uiState) {
                AuthStep.CHECKING_EMAIL -> AuthStep.INIT
                AuthStep.SIGNING_IN, AuthStep.SIGN_IN -> AuthStep.SIGN_IN
                AuthStep.SIGN_UP, AuthStep.SIGNING_UP -> AuthStep.SIGN_UP

                AuthStep.SENDING_CODE, AuthStep.SEND_CODE -> AuthStep.SEND_CODE
                AuthStep.SETTING_NEW_PASSWORD, AuthStep.SET_NEW_PASSWORD -> AuthStep.SET_NEW_PASSWORD

                else -> AuthStep.INIT
            }
        currentState = currentState.copy(uiState = uiState, error = error)
        liveState.value = currentState
    }

    private fun startEmailCheck(email: String) {
        currentState = currentState.copy(
            uiState = AuthStep.CHECKING_EMAIL,
            email = email,
            error = null
        )
        liveState.value = currentState
    }

    private fun startSendingCode() {
        currentState = currentState.copy(uiState = AuthStep.SENDING_CODE, error = null)
        liveState.value = currentState
    }

    private fun startSigningIn() {
        currentState = currentState.copy(uiState = AuthStep.SIGNING_IN, error = null)
        liveState.value = currentState
    }

    private fun startSigningUp() {
        currentState = currentState.copy(uiState = AuthStep.SIGNING_UP, error = null)
        liveState.value = currentState
    }

    fun requestPasswordReset() {
        // Does nothing if no email has been recorded. On success the stored code is cleared,
        // because setNewPassword defaults it to null.
        currentState.email?.let { email ->
            startSendingCode()
            authRepository.checkEmail(email, { setNewPassword() }, { handleError(it) })
        }
    }

    fun signIn(context: Context, password: String) {
        startSigningIn()
        // The login request is only sent when lookupAccount has already stored an email.
        currentState.email?.let { email ->
            authRepository.login(
                email,
                password,
                { registerPushToken(context, it) },
                { handleError(it) })
        }
    }

    fun signUp(context: Context, password: String?, nickname: String?) {
        // The nickname is checked first, so if both inputs are bad only INVALID_NICKNAME is
        // reported. A password needs at least 5 characters and no spaces: "abcd" and "ab cde" both
        // fail.
        if (nickname == null || !emailPattern.matches(nickname)) {
            emitAction(RegistrationError(AuthErrorCode.INVALID_NICKNAME, null))
        } else if (password == null || password.length < 5 || password.contains(' ')) {
            emitAction(RegistrationError(AuthErrorCode.INVALID_PASSWORD, null))
        } else {
            startSigningUp()
            currentState.email?.let { email ->
                authRepository.register(
                    email,
                    nickname,
                    password,
                    { signIn(context, password) },
                    { handleError(it) }
                )
            }
        }
    }

    fun lookupAccount(email: String) {
        startEmailCheck(email = email)
        authRepository.resetPasswordEmail(email, {
            // Any status other than these three leaves the state at CHECKING_EMAIL.
            when (getAccountStatus(it)) {
                "active" -> onActiveAccount()
                "not_found" -> setVerificationError()
                "inactive" -> onInactiveAccount(getInactiveEmail(it))
            }
        }, { handleError(it) })
    }

    fun reset() {
        // Clears only the error and keeps the current step.
        currentState = currentState.copy(error = null)
        liveState.value = currentState
    }

    fun setSendingCode() {
        // Unlike the start* methods, this keeps any existing error.
        currentState = currentState.copy(uiState = AuthStep.SEND_CODE)
        liveState.value = currentState
    }

    fun setNewPassword(code: String? = null) {
        currentState =
            currentState.copy(uiState = AuthStep.SET_NEW_PASSWORD, code = code)
        liveState.value = currentState
    }

    private fun onActiveAccount() {
        currentState = currentState.copy(uiState = AuthStep.SIGN_IN)
        liveState.value = currentState;
    }

    private fun onInactiveAccount(email: String?) {
        // Stores the email returned for an inactive account in firstName.
        currentState =
            currentState.copy(uiState = AuthStep.SIGN_UP, firstName = email)
        liveState.value = currentState;
    }

    private fun setVerificationError() {
        currentState = currentState.copy(uiState = AuthStep.VERIFICATION_ERROR)
        liveState.value = currentState
    }

    private fun handleError(error: Throwable) {
        // Known API codes keep the response body for display. An unknown code becomes
        // SOMETHING_WENT_WRONG with no body.
        if (error is ApiException) {
            emitAction(
                when (error.code) {
                    "FB001" -> RegistrationError(AuthErrorCode.INVALID_CREDENTIALS, error.body)
                    "BR002" -> RegistrationError(AuthErrorCode.ALREADY_SIGNED_UP, error.body)
                    "BR014" -> RegistrationError(
                        AuthErrorCode.NOT_IN_THE_TEAM_LIST,
                        error.body
                    )

                    "BR015" -> RegistrationError(
                        AuthErrorCode.INVALID_PASSWORD_RESET_CODE,
                        error.body
                    )

                    "BR012" -> RegistrationError(AuthErrorCode.NICKNAME_IN_USE, error.body)
                    "BR016" -> RegistrationError(AuthErrorCode.TOO_OFTEN, error.body)
                    "BR025" -> RegistrationError(AuthErrorCode.VERSION_NOT_SUPPORTED, error.body)
                    else -> RegistrationError(AuthErrorCode.SOMETHING_WENT_WRONG)
                }
            )
        } else if (error is UnknownHostException || error is SocketTimeoutException) {
            // A failed host lookup or a timeout is treated as having no connection.
            emitAction(RegistrationError(AuthErrorCode.NO_INTERNET_CONNECTION))
        } else {
            emitAction(RegistrationError(AuthErrorCode.SOMETHING_WENT_WRONG))
        }
    }

    fun resetPassword(context: Context, code1: String?, password: String?) {
        // A code passed in takes priority over the one stored by setNewPassword.
        val code = code1 ?: currentState.code

        if (code == null) {
            emitAction(RegistrationError(AuthErrorCode.INVALID_PASSWORD_RESET_CODE, null))
        } else if (password == null || password.length < 5 || password.contains(' ')) {
            emitAction(RegistrationError(AuthErrorCode.INVALID_PASSWORD, null))
        } else {
            currentState = currentState.copy(uiState = AuthStep.SETTING_NEW_PASSWORD)
            liveState.value = currentState
            authRepository.resetPassword(
                currentState.email,
                password,
                code,
                { registerPushToken(context, it) },
                { handleError(it) }
            )
        }
    }

    fun setInit() {
        // Keeps the email, so the next lookup or sign-in can reuse it.
        currentState = currentState.copy(
            uiState = AuthStep.INIT,
            firstName = null,
            error = null,
            code = null
        )
        liveState.value = currentState
    }
}
