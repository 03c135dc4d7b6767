/*
 * Asks the user to confirm switching between anonymous and normal posting. The current mode comes
 * from the fragment arguments that showAnonymousConfirmation writes, and a Yes answer is sent to
 * the host context if it implements OnPostAnonymously.
 */
package com.zenrivel.mobile.ui.community.chat

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialogFragment
import com.zenrivel.mobile.R

class AnonymousConfirmDialog : AppCompatDialogFragment() {
    private val anonymous: Boolean by lazy {
        // If the arguments or the key are missing, the mode counts as not anonymous, so the dialog
        // offers to switch to anonymous posting.
        arguments?.getBoolean("anonymous_extra") ?: false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(
            context,
            R.style.Theme_AppCompat_Light_Dialog
        ).setTitle(
            if (anonymous) {
                R.string.post_normally_title
            } else {
                R.string.post_anonymously_title
            }
        ).setMessage(
            if (anonymous) {
                R.string.post_normally_description
            } else {
                R.string.post_anonymously_description
            }
        ).setPositiveButton(R.string.yes) { _, _ ->
            // Toggle the current posting mode in the hosting context
            (context as? OnPostAnonymously)?.postAnonymously(!anonymous)
            // The dialog closes whether or not the context implemented OnPostAnonymously; a host
            // without it gets no callback.
            dismiss()
        }.setNegativeButton(R.string.no) { _, _ ->
            dismiss()
        }.create()
    }
}
