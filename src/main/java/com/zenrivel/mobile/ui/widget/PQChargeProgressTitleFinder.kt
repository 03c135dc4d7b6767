/*
 * Function object that, on every call, looks up the R.id.title TextView inside the held
 * PQChargeProgressView.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

internal class PQChargeProgressTitleFinder(private val view: PQChargeProgressView) : () -> TextView {

  override fun invoke() = view.findViewById<TextView>(R.id.title)
}
