/*
 * A free-text reflection step that reads its header, question, saved answer and placeholder from
 * its arguments and reports back through the host's ReflectionCallbacks. The next button is
 * enabled only while the trimmed answer is non-empty. The completion and next hooks send the
 * entered text under the argument id, while close and back are forwarded to skip and complete.
 */
package com.zenrivel.mobile.ui.reflection

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zenrivel.mobile.R

class TextReflectionFragment : ReflectionStepFragment() {
    private val title by ViewHolder<TextView>(R.id.question_title)

    private val answerView by ViewHolder<EditText>(R.id.answer)

    private val idArg get() = arguments?.getString("extra_id")

    private val answerArg get() = arguments?.getString("extra_answer")

    private val placeholderArg get() = arguments?.getString("extra_placeholder")

    private var callbacks: ReflectionCallbacks? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar?.title = arguments?.getString("extra_header")
        title?.text = arguments?.getString("extra_title")

        answerView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Whitespace-only input counts as empty, so "   " keeps next disabled.
                nextButton?.isEnabled = s?.trim()?.isNotEmpty() == true
            }
        })
        // Set after the watcher is attached, so a restored answer enables next at once.
        answerView?.setText(answerArg)
        // A blank placeholder counts as missing, so "  " falls back to the default hint.
        answerView?.hint = placeholderArg?.ifBlank { null } ?: getString(R.string.type_answer)
    }

    override fun onClose() {
        callbacks?.onSkip()
    }

    override fun onComplete() {
        callbacks?.saveAndNext(idArg, answerView?.text?.toString())
    }

    override fun onNext() {
        callbacks?.saveAndPrevious(idArg, answerView?.text?.toString())
    }

    override fun onNavigateBack() {
        callbacks?.onComplete()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws ClassCastException if the host context does not implement ReflectionCallbacks.
        callbacks = context as ReflectionCallbacks?
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared with the view, so any hook that fires after this does nothing.
        callbacks = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_reflection_text, container, false)
}
