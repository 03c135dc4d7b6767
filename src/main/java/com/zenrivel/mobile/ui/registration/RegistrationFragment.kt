/*
 * Shows the first step of the account flow: an email field, a submit button, a welcome text and an
 * agreement line with two tappable links. A TextWatcher on the email field enables the button only
 * for text matching the platform email pattern. A click passes the field's current text to
 * lookupAccount on the shared view model. renderState writes the email back and shows the button's
 * spinner only while the step is CHECKING_EMAIL.
 */
package com.zenrivel.mobile.ui.registration

import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.showPrivacyPolicy
import com.zenrivel.mobile.ui.showTermsAndConditions
import com.zenrivel.mobile.ui.viewmodel.AuthStep
import com.zenrivel.mobile.ui.viewmodel.RegistrationState
import com.zenrivel.mobile.ui.widget.LoadingActionButton

class RegistrationFragment : RegistrationStepFragment() {
    override fun renderState(state: RegistrationState) {
        // Writing the stored email into the field fires the TextWatcher once it is attached, so a
        // valid saved address turns the button back on.
        emailView?.setText(state.email)
        when (state.uiState) {
            AuthStep.CHECKING_EMAIL -> submitButton?.setLoading(true)
            else -> submitButton?.setLoading(false)
        }
    }

    private val submitButton by ViewHolder<LoadingActionButton>(R.id.submit)
    private val descriptionView by ViewHolder<TextView>(R.id.description)
    private val emailView by ViewHolder<TextInputEditText>(R.id.email_input)
    private val agreementView by ViewHolder<TextView>(R.id.agreement)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts disabled, and only the watcher below turns it on, so an empty field can't be
        // submitted.
        submitButton?.isEnabled = false
        submitButton?.setOnClickListener {
            sharedViewModel?.lookupAccount(emailView?.text.toString())
        }
        descriptionView?.text = Html.fromHtml(view.context
                .getString(R.string.registration_welcome_description))
        // The link colour needs a Context, so it is skipped when the fragment is detached.
        context?.let {
            agreementView?.setLinkTextColor(ContextCompat.getColor(it, R.color.colorPrimary))
        }
        // Without LinkMovementMethod the ClickableSpans would be drawn but would not react to
        // taps.
        agreementView?.movementMethod = LinkMovementMethod.getInstance()
        agreementView?.text = SpannableStringBuilder().apply {
            append("By using the app, you agree to Example Corp's ")
            // Each span covers only its own appended phrase, and EXCLUSIVE_EXCLUSIVE keeps it from
            // growing over text appended after it, such as " and ".
            append("Terms & Conditions", object : ClickableSpan() {
                override fun onClick(widget: View) {
                    context?.showTermsAndConditions()
                }

            }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            append(" and ")
            append("Privacy Policy", object : ClickableSpan() {
                override fun onClick(widget: View) {
                    context?.showPrivacyPolicy()
                }

            }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        emailView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                submitButton?.isEnabled = s?.let {
                    Patterns.EMAIL_ADDRESS.matcher(it).matches()
                } ?: false
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_registration, container, false)
    }
}
