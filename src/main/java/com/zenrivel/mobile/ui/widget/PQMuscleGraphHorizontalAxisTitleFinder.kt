/*
 * Function object that, on every call, searches the held PQMuscleGraphView for the
 * R.id.horizontal_axis_title TextView.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

internal class PQMuscleGraphHorizontalAxisTitleFinder(private val view: PQMuscleGraphView) : () -> TextView {

  override fun invoke() = view.findViewById<TextView>(R.id.horizontal_axis_title)
}
