/*
 * Inflates an error layout chosen by a styled attribute and fills its header, title, message and
 * action views according to a Throwable's type. setError writes the error into these views, and
 * showErrorSnackbar shows the same classification as a short snackbar. The action view runs the
 * callback from setRetryCallback, which is looked up at tap time.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.zenrivel.mobile.AppStyleables
import com.zenrivel.mobile.R
import com.zenrivel.mobile.api.ApiException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class PIErrorView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Resolved on first use, after applyAttributes has inflated the layout; it is null if that
     * layout lacks the id.
     */
    private val headerLazy: TextView? by lazy {
        findViewById<TextView>(R.id.header)
    }
    private val titleLazy: TextView? by lazy { findViewById<TextView>(R.id.title) }
    private val messageLazy: TextView? by lazy {
        findViewById<TextView>(R.id.message)
    }
    private val actionLazy: TextView? by lazy {
        findViewById<TextView>(R.id.action)
    }

    /**
     * Looked up on each tap, so setting it after inflation still works; while null, retry does
     * nothing.
     */
    private var retryCallback: (() -> Unit)? = null

    init {
        applyAttributes(context, attrs)
    }

    /**
     * Hides the title; setError's other branches leave the title's visibility unchanged.
     */
    private fun showNoInternetState() {
        headerLazy?.setText(R.string.no_internet_connection)
        messageLazy?.setText(R.string.check_internet_settings)
        titleLazy?.visibility = GONE
        actionLazy?.setText(R.string.retry)
    }

    /**
     * init already calls this; styleable index 0 gives the layout, defaulting to widget_error, and
     * finally recycles the TypedArray even if inflation throws.
     */
    fun applyAttributes(context: Context?, attributeSet: AttributeSet?) {
        context?.theme?.obtainStyledAttributes(
            attributeSet,
            AppStyleables.PIErrorView,
            0, 0
        )?.apply {
            try {
                inflate(context, getResourceId(0, R.layout.widget_error), this@PIErrorView)

                actionLazy?.setOnClickListener { retryCallback?.invoke() }
            } finally {
                recycle()
            }
        }

    }

    fun setRetryCallback(callback: () -> Unit) {
        retryCallback = callback
    }

    fun showErrorSnackbar(error: Throwable) {
        // An ApiException shows its message and then its code, network failures (unknown host,
        // timeout) show the no-connection text, and anything else shows the generic text.
        val message = if (error is ApiException) {
            "${error.localizedMessage} ${error.code}"
        } else when (error) {
            is UnknownHostException, is SocketTimeoutException -> context.getString(R.string.no_internet_connection)
            else -> context.getString(R.string.something_went_wrong)
        }
        Snackbar.make(this, message, Snackbar.LENGTH_SHORT).show()
    }

    fun setError(error: Throwable) {
        // Uses the same classification as the snackbar, but writes the result into the header,
        // message and action views.
        when (error) {
            is ApiException -> {
                headerLazy?.text = error.localizedMessage

                messageLazy?.text = error.code

                actionLazy?.setText(R.string.retry)
            }
            is UnknownHostException, is SocketTimeoutException -> {
                showNoInternetState()
            }
            else -> {
                headerLazy?.setText(R.string.something_went_wrong)

                messageLazy?.text = error.localizedMessage

                actionLazy?.setText(R.string.retry)

            }
        }
    }
}
