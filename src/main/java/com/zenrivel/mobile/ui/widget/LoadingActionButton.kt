/*
 * A button built from a child label and spinner, looked up by id once inflation finishes, that
 * swaps its label for the spinner while loading. Every setter forwards to those children and has
 * no effect until onFinishInflate has found them.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrivel.mobile.R

class LoadingActionButton(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {
    private var titleView: TextView? = null
    private var spinner: ProgressBar? = null

    fun setLoading(value: Boolean) {
            // A value set before inflation finishes is never applied to the child views later.
            titleView?.let {
                // INVISIBLE keeps the label's space, so the button keeps its size while the
                // spinner shows; when loading stops, the spinner is GONE.
                it.visibility = if (value) View.INVISIBLE else View.VISIBLE
            }
            spinner?.let {
                it.visibility = if (value) View.VISIBLE else View.GONE
            }
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleView = findViewById(R.id.text)
        spinner = findViewById(R.id.spinner)
    }

    /**
     * The label receives the same enabled state, so its own enabled-state styling follows the
     * button's.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        titleView?.let {
            it.isEnabled = enabled
        }
    }

    fun setLoadingTint(@ColorRes colorRes: Int) {
        spinner?.indeterminateTintList = context.getColorStateList(colorRes)
    }

    fun setText(@StringRes id: Int) {
        titleView?.setText(id)
    }

    fun setTextAppearance(@StyleRes id: Int) {
        titleView?.setTextAppearance(id)
    }
}
