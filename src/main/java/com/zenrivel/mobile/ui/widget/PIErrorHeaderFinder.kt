/*
 * Function object that, on every call, looks up the R.id.header TextView inside the held
 * PIErrorView.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

internal class PIErrorHeaderFinder(private val view: PIErrorView) : () -> TextView {

  override fun invoke() = view.findViewById<TextView>(R.id.header)
}
