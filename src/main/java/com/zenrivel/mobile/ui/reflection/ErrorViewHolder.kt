/*
 * Turns a failure into the error row's title and description, and wires its retry button to the
 * caller's callback. API errors show the exception's own message and code. Unknown-host and
 * socket-timeout errors show the no-connection text. Anything else shows the generic message.
 */
package com.zenrivel.mobile.ui.reflection

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.api.ApiException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal class ErrorViewHolder(
    view: View,
    onRetry: () -> Unit
) : RecyclerView.ViewHolder(view) {
    private val titleView: TextView? = view.findViewById(R.id.title)
    private val descriptionView: TextView? = view.findViewById(R.id.description)

    init {
        // The retry listener is set once at construction, so binding another error later keeps the
        // same callback.
        view.findViewById<View>(R.id.retry)?.setOnClickListener { onRetry() }
    }

    private fun showGenericError() {
        titleView?.setText(R.string.something_went_wrong)
        descriptionView?.setText(R.string.please_try_again_later)
    }

    private fun showNetworkError() {
        titleView?.setText(R.string.no_internet_connection)
        descriptionView?.setText(R.string.check_internet_settings)
    }

    private fun showApiError(error: ApiException) {
        titleView?.text = error.localizedMessage
        descriptionView?.text = error.code
    }

    fun bindError(error: Throwable) {
        when {
            error is ApiException -> showApiError(error)
            error is UnknownHostException -> showNetworkError()
            error is SocketTimeoutException -> showNetworkError()
            else -> showGenericError()
        }
    }
}
