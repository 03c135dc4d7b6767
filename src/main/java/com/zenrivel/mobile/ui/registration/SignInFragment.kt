/*
 * Shows the sign-in step: the email taken from the shared state, a password field and a
 * forgot-password link. The submit button stays disabled until the password reaches five
 * characters. A click passes the host activity and the password to signIn on the shared view
 * model. The forgot-password link calls setSendingCode, and renderState shows the spinner only
 * while the step is SIGNING_IN.
 */
package com.zenrivel.mobile.ui.registration

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.viewmodel.AuthStep
import com.zenrivel.mobile.ui.viewmodel.RegistrationState
import com.zenrivel.mobile.ui.widget.LoadingActionButton

class SignInFragment : RegistrationStepFragment() {
    override fun renderState(state: RegistrationState) {
        when (state.uiState) {
            AuthStep.SIGNING_IN -> submitView?.setLoading(true)
            else -> submitView?.setLoading(false)
        }
        // The email field is only filled from state here, and the click handler never reads it.
        emailView?.setText(state.email)
    }

    private val emailView by ViewHolder<TextInputEditText>(R.id.email_input)
    private val passwordView by ViewHolder<TextInputEditText>(R.id.password_input)
    private val passwordInputLayout by ViewHolder<TextInputLayout>(R.id.password_input_layout)

    private val submitView by ViewHolder<LoadingActionButton>(R.id.submit)
    private val forgotPasswordView by ViewHolder<View>(R.id.reset_password)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        submitView?.isEnabled = false
        submitView?.setOnClickListener {
            // Both the password text and the host activity must be present; if either is null the
            // tap is silently ignored.
            passwordView?.text?.toString()?.let {
                activity?.let { act ->
                    sharedViewModel?.signIn(act, it)
                }
            }
        }
        passwordView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only length is checked: 4 characters keep the button off, 5 turn it on, and a
                // null sequence counts as 0.
                submitView?.isEnabled = (s?.length ?: 0) >= 5
            }
        })

        forgotPasswordView?.setOnClickListener {
            sharedViewModel?.setSendingCode()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }
}
