/*
 * Registration keeps one step fragment in registration_container, chosen from the uiState of an
 * AuthViewModel scoped to the activity. Each RegistrationStepFragment observes that same view
 * model and draws its state, so state lives only in the view model. On each new state the activity
 * swaps the fragment if needed and shows any error as a dialog, then calls reset. COMPLETE opens
 * WelcomeActivity instead, and back presses return to INIT before they leave.
 */
package com.zenrivel.mobile.ui.registration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.binding.showDialog
import com.zenrivel.mobile.ui.errors.VersionNotSupportedDialogFragment
import com.zenrivel.mobile.ui.errors.showErrorDialog
import com.zenrivel.mobile.ui.viewmodel.AuthErrorCode
import com.zenrivel.mobile.ui.viewmodel.AuthStep
import com.zenrivel.mobile.ui.viewmodel.AuthViewModel
import com.zenrivel.mobile.ui.viewmodel.RegistrationState
import com.zenrivel.mobile.ui.welcome.WelcomeActivity

/** Opens the registration steps; a password-reset code from the deep link goes to the new-password step. */
fun Context.startRegistration(code: String?) {
    // code may be null. The extra then reads back as null, and onCreate does not call
    // setNewPassword.
    startActivity(Intent(this, RegistrationActivity::class.java).putExtra(RegistrationActivity.CODE, code))
}

/** A registration step: renders the state of the activity's shared [AuthViewModel]. */
abstract class RegistrationStepFragment : UIFragment() {
    /**
     * Scoped to the activity, so the activity and every step fragment share one AuthViewModel. It
     * is null when the fragment has no activity, and then no observer is added.
     */
    protected val sharedViewModel: AuthViewModel?
        get() = activity?.let { ViewModelProviders.of(it).get(AuthViewModel::class.java) }

    abstract fun renderState(state: RegistrationState)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered once the view exists, so renderState runs for the current state and for each
        // later one.
        sharedViewModel?.stateLiveData?.observe(lifecycleOwner, Observer { renderState(it) })
    }
}

/** Hosts the step fragment that fits [AuthViewModel]'s step; once signed in, the welcome screen syncs and opens the main screen. */
class RegistrationActivity : AppCompatActivity() {

    private val viewModel by lazy { ViewModelProviders.of(this).get(AuthViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        // Only on first creation. After recreation the view model still holds its state, so the
        // code is not applied a second time.
        if (savedInstanceState == null) intent.getStringExtra(CODE)?.let { viewModel.setNewPassword(it) }
        viewModel.stateLiveData.observe(this, Observer { render(it) })
    }

    private fun render(state: RegistrationState) {
        // finish removes this screen, so going back from the welcome screen does not return to
        // registration.
        if (state.uiState == AuthStep.COMPLETE) {
            startActivity(Intent(this, WelcomeActivity::class.java))
            finish()
            return
        }
        // A step and its in-progress state share a fragment. SIGN_IN and SIGNING_IN both give
        // SignInFragment, so the fragment stays while a request runs. INIT and any other state
        // give RegistrationFragment.
        val step: Class<out Fragment> = when (state.uiState) {
            AuthStep.SIGN_UP, AuthStep.SIGNING_UP -> SignUpFragment::class.java
            AuthStep.SIGN_IN, AuthStep.SIGNING_IN -> SignInFragment::class.java
            AuthStep.SEND_CODE, AuthStep.SENDING_CODE -> ResetPasswordFragment::class.java
            AuthStep.SET_NEW_PASSWORD, AuthStep.SETTING_NEW_PASSWORD -> SetNewPasswordFragment::class.java
            AuthStep.VERIFICATION_ERROR -> VerificationErrorFragment::class.java
            else -> RegistrationFragment::class.java
        }
        // The fragment is replaced only when its class differs, so a repeated step keeps the
        // existing fragment. commitNow applies the change at once, so the next render's
        // findFragmentById sees it.
        if (supportFragmentManager.findFragmentById(R.id.registration_container)?.javaClass != step) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.registration_container, step.newInstance())
                .commitNow()
        }
        // Every error shows exactly one dialog. The version error gets its own dialog, and every
        // other code gets a titled message with an OK button. viewModel.reset() is called after
        // either one.
        state.error?.let { error ->
            if (error.errorCode == AuthErrorCode.VERSION_NOT_SUPPORTED) {
                supportFragmentManager.showDialog(VersionNotSupportedDialogFragment(), "version_not_supported_tag")
            } else {
                supportFragmentManager.showErrorDialog("registration_error_tag",
                    getString(R.string.registration_error),
                    getString(errorText(error.errorCode)), null,
                    getString(R.string.ok))
            }
            viewModel.reset()
        }
    }

    /**
     * Maps a code to a string resource id. Codes not listed fall back to something_went_wrong, and
     * NOT_IN_THE_TEAM_LIST uses verification_error_title.
     */
    private fun errorText(code: AuthErrorCode) = when (code) {
        AuthErrorCode.NO_INTERNET_CONNECTION -> R.string.no_internet_connection
        AuthErrorCode.INVALID_CREDENTIALS -> R.string.registration_invalid_credentials
        AuthErrorCode.TOO_OFTEN -> R.string.registration_too_often
        AuthErrorCode.INVALID_PASSWORD_RESET_CODE -> R.string.registration_invalid_code
        AuthErrorCode.NICKNAME_IN_USE -> R.string.registration_nickname_in_use
        AuthErrorCode.ALREADY_SIGNED_UP -> R.string.registration_already_signed_up
        AuthErrorCode.NOT_IN_THE_TEAM_LIST -> R.string.verification_error_title
        AuthErrorCode.INVALID_NICKNAME -> R.string.registration_invalid_nickname
        AuthErrorCode.INVALID_PASSWORD -> R.string.registration_invalid_password
        else -> R.string.something_went_wrong
    }

    override fun onBackPressed() {
        // Leaves the activity only from INIT. Any other state, or no state at all, calls setInit
        // instead, for example going back from SIGN_IN.
        if (viewModel.stateLiveData.value?.uiState == AuthStep.INIT) super.onBackPressed() else viewModel.setInit()
    }

    companion object {
        /**
         * The extra key used both by startRegistration and by onCreate.
         */
        const val CODE = "code"
    }
}
