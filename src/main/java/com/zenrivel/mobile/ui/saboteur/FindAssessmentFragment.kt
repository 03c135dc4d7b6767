/*
 * Lets the user look up an existing assessment by email. The field enables the button only while
 * its text matches the platform email pattern. A button tap or the keyboard search action then
 * passes the address to an activity-scoped EmailCheckViewModel. The fragment reacts to that view
 * model's step state: it shows a spinner while checking, an error dialog on failure, and hands off
 * to the activity's result screen on success. Views come from ViewHolder delegates as nullable
 * values, so every access is null-safe.
 */
package com.zenrivel.mobile.ui.saboteur

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputEditText
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.errors.ErrorDialogs
import com.zenrivel.mobile.ui.viewmodel.EmailCheckViewModel
import com.zenrivel.mobile.ui.viewmodel.StepState
import com.zenrivel.mobile.ui.widget.LoadingActionButton

class FindAssessmentFragment: UIFragment() {
    private val startNewAssessmentTextView by ViewHolder<TextView>(R.id.start_new_assessment)
    private val findAssessmentView by ViewHolder<LoadingActionButton>(R.id.find_assessment)
    private val emailView by ViewHolder<TextInputEditText>(R.id.email_input)
    /**
     * Resolved again on each access and scoped to the activity, so other fragments of the same
     * activity share this instance and its state; it is null once the fragment has no activity,
     * which turns each call through it into a no-op.
     */
    private val viewModel get() = activity?.let { ViewModelProviders.of(it).get(EmailCheckViewModel::class.java) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The string resource is parsed as HTML, and LinkMovementMethod makes any links in it
        // respond to taps.
        startNewAssessmentTextView?.text = Html.fromHtml(getString(R.string.start_new_assessment))
        startNewAssessmentTextView?.movementMethod = LinkMovementMethod.getInstance()

        findAssessmentView?.setText(R.string.find_my_assessment)
        findAssessmentView?.setOnClickListener {
            // The tap does not re-check the text; it relies on the button being enabled only while
            // the watcher below has seen a valid address.
            viewModel?.checkEmail(emailView?.text.toString())
        }
        // Starts disabled because the field starts empty; onTextChanged enables it.
        findAssessmentView?.isEnabled = false
        // Observed with the view lifecycle, so updates stop when the view is destroyed and a
        // recreated view registers again.
        viewModel?.getState()?.observe(viewLifecycleOwner) {
            when (it) {
                StepState.INIT -> {
                    findAssessmentView?.setLoading(false)
                }
                StepState.CHECKING -> {
                    findAssessmentView?.setLoading(true)
                }
                StepState.ERROR -> {
                    findAssessmentView?.setLoading(false)
                    ErrorDialogs.showErrorDialog(
                        childFragmentManager,
                        "error_fragment_tag",
                        getString(R.string.results_not_found),
                        getString(R.string.please_try_again),
                        getString(R.string.enter_email_to_get_assessment),
                        getString(R.string.go_back)
                    )

                }
                StepState.SUCCESS -> {
                    findAssessmentView?.setLoading(false)
                    activity?.showSaboteursAssessmentResult(10)
                }
                else -> {}
            }
        }
        emailView?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findAssessmentView?.isEnabled = Patterns.EMAIL_ADDRESS.matcher(s).matches()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        emailView?.setOnEditorActionListener { _, actionId, event ->
            var handled = false
            val email = emailView?.text?.toString() ?: ""
            // Only the search action with a valid address is consumed; other actions or invalid
            // text return false and fall through to the default editor handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                viewModel?.checkEmail(email)

                // The cast is nullable, so with no activity the keyboard is simply left as is.
                val imm =
                    activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.hideSoftInputFromWindow(emailView?.windowToken, 0)
                emailView?.clearFocus()
                handled = true
            }
            handled
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_find_my_assessment, container, false)
    }

}
