/*
 * Shows a dialog that the user cannot dismiss by back press or outside touch. Its action button
 * opens the store listing through UpdateClickListener.
 */
package com.zenrivel.mobile.ui.errors

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.zenrivel.mobile.R

class VersionNotSupportedDialogFragment : AppCompatDialogFragment() {
    init {
        // Set in init so it holds before the dialog is created. The action listener is the only
        // click handler this class sets.
        isCancelable = false
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context ?: throw RuntimeException("Null context")
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater
                .from(this.context)
                .inflate(R.layout.dialog_version_not_supported, null, false)
        view.findViewById<View>(R.id.action)?.setOnClickListener(UpdateClickListener(view, this))
        builder.setView(view)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }
}
