/*
 * Function object that, on every call, looks up the R.id.level TextView inside the held
 * PQMuscleProgressView.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

internal class PQMuscleProgressLevelFinder(private val view: PQMuscleProgressView) : () -> TextView {

  override fun invoke() = view.findViewById<TextView>(R.id.level)
}
