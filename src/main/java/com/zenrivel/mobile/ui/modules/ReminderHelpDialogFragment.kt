/*
 * Shows the reminder help layout in an AlertDialog with no title that closes only through its
 * action view. Because isCancelable is set to false at construction, back presses and taps outside
 * the dialog do not dismiss it.
 */
package com.zenrivel.mobile.ui.modules

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.zenrivel.mobile.R

class ReminderHelpDialogFragment : AppCompatDialogFragment() {

    init {
        isCancelable = false
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment has no context, because the builder needs one.
        val context = getContext() ?: throw RuntimeException("Null context")
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_reminder_help, null, false)
        view.findViewById<View>(R.id.action)?.setOnClickListener {
            dismiss()
        }
        builder.setView(view)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }
}
