/*
 * Function object that, on every call, searches the held PQChargeProgressView for its
 * R.id.indicator child, typed as ProgressBar.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.ProgressBar
import com.zenrivel.mobile.R

internal class PQChargeProgressIndicatorFinder(private val view: PQChargeProgressView) : () -> ProgressBar {

  override fun invoke() = view.findViewById<ProgressBar>(R.id.indicator)
}
