/*
 * Shows a fixed congratulation dialog by reusing the error layout. The header and message get
 * catch-up strings, the title is hidden and the submit button is relabelled. Both the close and
 * submit buttons only dismiss the dialog, so no result goes back to its host.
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

class CatchUpDialogFragment : AppCompatDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fails fast when the fragment is not attached, since the builder needs a context.
        val context = context ?: throw RuntimeException("Null context")
        val builder = AlertDialog.Builder(context)
        var view = LayoutInflater.from(this.context).inflate(R.layout.dialog_error, null, false)

        view.findViewById<View>(R.id.close)?.setOnClickListener(View.OnClickListener {
            dismiss()
        })

        view.findViewById<View>(R.id.submit)?.setOnClickListener(View.OnClickListener {
            dismiss()
        })

        view.findViewById<TextView>(R.id.header)
                ?.setText(R.string.great_job_catching_up_header)
        view.findViewById<TextView>(R.id.message)
                ?.setText(R.string.great_job_catching_up_description)
        view.findViewById<View>(R.id.title)?.visibility = View.GONE
        view.findViewById<TextView>(R.id.submit)?.setText(R.string.ok)

        builder.setView(view)
        val dialog = builder.create()
        // Removes the window title so only the inflated layout shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }
}
