/*
 * Adapts a Kotlin lambda to View.OnClickListener by passing the clicked view through.
 */
package com.zenrivel.mobile.ui.modules

import android.view.View

class FunctionClickListener(private val listener: (v: View) -> Unit) : View.OnClickListener {

    override fun onClick(v: View) {
        listener.invoke(v)
    }
}
