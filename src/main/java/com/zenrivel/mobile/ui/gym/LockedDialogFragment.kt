/*
 * Builds a title-less alert dialog from the dialog_item_locked layout showing the description from
 * the arguments; the close and submit views both only dismiss it.
 */
package com.zenrivel.mobile.ui.gym

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.zenrivel.mobile.R

class LockedDialogFragment : AppCompatDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws instead of building a dialog when the fragment is not attached.
        val context = context ?: throw RuntimeException("Null context")
        val builder = AlertDialog.Builder(context)

        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_item_locked, null, false)

        contentView.findViewById<TextView>(R.id.description)?.text =
            arguments?.getString("extra_description")

        contentView.findViewById<View>(R.id.close)?.setOnClickListener {
            dismiss()
        }

        contentView.findViewById<View>(R.id.submit)?.setOnClickListener {
            dismiss()
        }

        builder.setView(contentView)
        return builder.create().also {
            // Requested right after create(), before the dialog is shown and its content
            // installed.
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }
}
