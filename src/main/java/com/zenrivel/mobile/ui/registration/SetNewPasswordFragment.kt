/*
 * Collects a new password and, when needed, a reset code, then hands both to resetPassword on the
 * shared view model. renderState hides the code field whenever the state already holds a code. It
 * shows the spinner only during SETTING_NEW_PASSWORD.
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

class SetNewPasswordFragment : RegistrationStepFragment() {

    override fun renderState(state: RegistrationState) {
        when (state.uiState) {
            AuthStep.SETTING_NEW_PASSWORD -> submitView?.setLoading(true)
            else -> submitView?.setLoading(false)
        }
        // The field is hidden, not removed, so any text typed into it earlier is still read by the
        // click handler.
        codeView?.visibility = if (state.code != null) View.GONE else View.VISIBLE
    }

    private val passwordView by ViewHolder<TextInputEditText>(R.id.password_input)
    private val codeView by ViewHolder<TextInputEditText>(R.id.code_input)
    private val submitView by ViewHolder<LoadingActionButton>(R.id.submit)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        submitView?.setText(R.string.set_password)
        submitView?.setOnClickListener { _view ->
            val code = codeView?.text?.let {
                if (it.isNotEmpty()) it.toString() else null
            }
            // Nothing is sent if the password field or its text is missing, but an empty password
            // string is still sent.
            passwordView?.text?.toString()?.let {
                sharedViewModel?.resetPassword(_view.context, code, it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_set_new_password, container, false)
    }
}
