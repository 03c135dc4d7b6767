/*
 * Forwards Android TextWatcher callbacks to optional lambdas, so a caller can react to edits
 * without writing a full TextWatcher. Each callback does nothing while its lambda is null.
 */
package com.zenrivel.mobile.ui.binding

import android.text.Editable
import android.text.TextWatcher

class CallbackTextWatcher: TextWatcher {

    /**
     * Replaces any earlier listener, and the watcher still has to be added to a view.
     */
    fun setOnTextChangedListener(func: (CharSequence?, Int, Int, Int) -> Unit) {
        onTextChangedListener = func
    }

    private var onTextChangedListener: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var beforeTextChangedListener: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var afterTextChangedListener: ((Editable?) -> Unit)? = null

    override fun afterTextChanged(s: Editable?) {
        afterTextChangedListener?.invoke(s)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        beforeTextChangedListener?.invoke(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onTextChangedListener?.invoke(s, start, before, count)
    }


}
