/*
 * Function object that, on every call, looks up the R.id.message TextView inside the held
 * PIErrorView.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

internal class PIErrorMessageFinder(private val view: PIErrorView) : () -> TextView {

  override fun invoke() = view.findViewById<TextView>(R.id.message)
}
