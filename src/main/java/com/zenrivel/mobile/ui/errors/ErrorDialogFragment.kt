/*
 * Shows an error dialog on the shared error layout. Its header, title, message and button texts
 * come from string arguments under the extra_header, extra_title, extra_message and extra_button
 * keys, which showErrorDialog in ErrorDialogs writes. Each text view whose argument is absent is
 * hidden. Both close and submit only dismiss the dialog.
 */
package com.zenrivel.mobile.ui.errors

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.zenrivel.mobile.R

class ErrorDialogFragment : AppCompatDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if called while detached, since both the builder and the inflater need a context.
        val context = context ?: throw RuntimeException("Null context")
        val builder = AlertDialog.Builder(context)
        var view = LayoutInflater
                .from(this.context)
                .inflate(
                        R.layout.dialog_error,
                        null,
                        false)

        // Each text view is hidden when its argument is missing
        view.findViewById<TextView>(R.id.header)?.apply {
            val caption = arguments?.getString("extra_header")
            if (caption != null) {
                text = caption
            } else {
                visibility = View.GONE
            }
        }

        view.findViewById<TextView>(R.id.title)?.apply {
            val caption = arguments?.getString("extra_title")
            if (caption != null) {
                text = caption
            } else {
                visibility = View.GONE
            }
        }

        view.findViewById<TextView>(R.id.message)?.apply {
            val caption = arguments?.getString("extra_message")
            if (caption != null) {
                text = caption
            } else {
                visibility = View.GONE
            }
        }

        // With no extra_button argument the submit view is hidden, which leaves close as the only
        // visible button wired here. The click listener set below still attaches to the hidden
        // view.
        view.findViewById<TextView>(R.id.submit)?.apply {
            val caption = arguments?.getString("extra_button")
            if (caption != null) {
                text = caption
            } else {
                visibility = View.GONE
            }
        }

        view.findViewById<View>(R.id.close)?.setOnClickListener(
                View.OnClickListener {
                    dismiss()
                })

        view.findViewById<View>(R.id.submit)?.setOnClickListener(
                View.OnClickListener {
                    dismiss()
                })

        builder
                .setView(view)
        val dialog = builder.create()
        // Removes the window title so the layout's own header stands in for it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }
}
