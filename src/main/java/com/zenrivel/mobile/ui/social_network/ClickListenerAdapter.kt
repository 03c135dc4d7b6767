/*
 * Wraps a lambda as a View.OnClickListener and passes each clicked view straight to it.
 */
package com.zenrivel.mobile.ui.social_network

import android.view.View

internal class ClickListenerAdapter(
    private val clickHandler: (view: View) -> Unit
) :
    View.OnClickListener {
    override fun onClick(view: View) {
        clickHandler(view)
    }
}
