/*
 * Builds a LockedDialogFragment showing the given description that the user cannot cancel by back
 * press or outside taps.
 */
package com.zenrivel.mobile.ui.gym

import android.os.Bundle

fun newLockedDialog(description: String): LockedDialogFragment {
    return LockedDialogFragment().apply {
        arguments = Bundle().apply {
            putString("extra_description", description)
        }
        isCancelable = false
    }
}
