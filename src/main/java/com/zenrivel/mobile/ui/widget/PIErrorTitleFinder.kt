/*
 * Function object whose each call repeats the R.id.title TextView lookup inside the held
 * PIErrorView.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

internal class PIErrorTitleFinder(private val view: PIErrorView) : () -> TextView {

  override fun invoke() = view.findViewById<TextView>(R.id.title)
}
