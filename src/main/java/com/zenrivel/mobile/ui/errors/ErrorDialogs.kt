/*
 * Turns failures into error dialogs and shows them through a FragmentManager, at most one per tag.
 * The Throwable overload picks the four texts from the error type and passes them to the string
 * overload. That overload packs them into arguments for ErrorDialogFragment. The ErrorDialogs
 * object forwards to both for callers that do not use the extensions.
 */
package com.zenrivel.mobile.ui.errors

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.zenrivel.mobile.R
import com.zenrivel.mobile.api.ApiException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun FragmentManager.showErrorDialog(context: Context,
                                    tag: String, error: Throwable) {
    // Local helper so the two network failure types share one dialog with no message line.
    fun FragmentManager.showNoInternetConnectionDialog() {
        showErrorDialog(tag,
                context.getString(R.string.no_internet_connection),
                context.getString(R.string.check_internet_settings),
                null,
                context.getString(R.string.ok))
    }

    when (error) {
        is ApiException -> {
            val header = context.getString(R.string.server_error)

            // For server errors the exception's localized message goes in the title slot and its
            // code in the message slot, under a fixed server-error header.
            showErrorDialog(tag,
                    header,
                    error.localizedMessage,
                    error.code,
                    context.getString(R.string.ok))
        }
        is UnknownHostException -> {
            showNoInternetConnectionDialog()
        }
        is SocketTimeoutException -> {
            showNoInternetConnectionDialog()
        }
        else                -> {
            showErrorDialog(tag,
                    context.getString(R.string.something_went_wrong),
                    context.getString(R.string.please_try_again_later),
                    null,
                    context.getString(R.string.ok))
        }
    }
}

fun FragmentManager.showErrorDialog(tag: String,
                                    header: String?,
                                    title: String?,
                                    message: String?,
                                    button: String?) {
    // A dialog already registered under this tag blocks a new one. For example, two failures
    // reported under the same tag show only the first dialog.
    if (findFragmentByTag(tag) == null) {
        val dialog = ErrorDialogFragment()
        val args = Bundle()
        args.putString("extra_header", header)
        args.putString("extra_title", title)
        args.putString("extra_message", message)
        args.putString("extra_button", button)
        dialog.arguments = args

        dialog.show(this, tag)
    }
}

/** The two calls above in the form the screens use. */
object ErrorDialogs {
    fun showError(fragmentManager: FragmentManager, context: Context, tag: String, error: Throwable) =
        fragmentManager.showErrorDialog(context, tag, error)

    fun showErrorDialog(fragmentManager: FragmentManager, tag: String, header: String?, title: String?,
                        message: String?, button: String?) =
        fragmentManager.showErrorDialog(tag, header, title, message, button)
}
