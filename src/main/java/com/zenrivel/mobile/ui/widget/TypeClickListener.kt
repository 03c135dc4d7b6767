/*
 * Wraps a callback as a click listener; the clicked view is ignored.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View

internal class TypeClickListener(private val onType: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        onType()
    }
}
