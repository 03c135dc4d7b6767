/*
 * Shows the password-reset step: the email from the shared state and a button relabelled as a
 * send-code action. A click calls requestPasswordReset on the shared view model. renderState
 * copies the email in and shows the spinner only during SENDING_CODE.
 */
package com.zenrivel.mobile.ui.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.textfield.TextInputEditText
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.viewmodel.AuthStep
import com.zenrivel.mobile.ui.viewmodel.RegistrationState
import com.zenrivel.mobile.ui.widget.LoadingActionButton

class ResetPasswordFragment : RegistrationStepFragment() {
    override fun renderState(state: RegistrationState) {
        when (state.uiState) {
            AuthStep.SENDING_CODE -> submitView?.setLoading(true)
            else -> submitView?.setLoading(false)
        }
        emailView?.setText(state.email)
        // The listener is set from renderState, so the button does nothing until the first state
        // arrives. Each later state replaces it with the same action.
        submitView?.setOnClickListener {
            sharedViewModel?.requestPasswordReset()
        }
    }

    private val emailView by ViewHolder<TextInputEditText>(R.id.email_input)
    private val submitView by ViewHolder<LoadingActionButton>(R.id.submit)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        submitView?.setText(R.string.registration_send_code)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }
}
