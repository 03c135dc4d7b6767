/*
 * Wraps a callback as a click listener, ignoring the clicked view.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View

internal class EditClickListener(private val onEdit: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        onEdit()
    }
}
