/*
 * Shows the sign-up step of registration. Each new state fills the description from the state's
 * first name and shows the submit button as loading while the step is SIGNING_UP. A click on
 * submit sends the typed password and nickname to the shared view model.
 */
package com.zenrivel.mobile.ui.registration

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.viewmodel.AuthStep
import com.zenrivel.mobile.ui.viewmodel.RegistrationState
import com.zenrivel.mobile.ui.widget.LoadingActionButton

class SignUpFragment : RegistrationStepFragment() {

    private val descriptionView: TextView? by ViewHolder(R.id.description)
    private val submitButton: LoadingActionButton? by ViewHolder(R.id.submit)
    private val nicknameView: EditText? by ViewHolder(R.id.nickname_input)
    private val passwordView: EditText? by ViewHolder(R.id.password_input)

    /**
     * The first name is put into the format string before the result is parsed as HTML, so markup
     * in the string resource styles the text.
     */
    override fun renderState(state: RegistrationState) {
        descriptionView?.text = Html.fromHtml(
            view?.resources?.getString(R.string.registration_sign_up_description_format_string, state.firstName)
        )
        // Loading is on only while uiState equals SIGNING_UP, and any other step turns it off.
        submitButton?.setLoading(state.uiState == AuthStep.SIGNING_UP)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        submitButton?.setOnClickListener {
            // The click is ignored while the fragment has no activity or no shared view model.
            val currentActivity = activity ?: return@setOnClickListener
            val model = sharedViewModel ?: return@setOnClickListener
            // The password comes before the nickname in this call. An empty field sends an empty
            // string, and a missing view sends null.
            model.signUp(currentActivity, passwordView?.text?.toString(), nicknameView?.text?.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }
}
