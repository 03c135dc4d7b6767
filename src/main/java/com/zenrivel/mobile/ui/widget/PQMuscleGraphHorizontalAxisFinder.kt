/*
 * Function object that, on every call, searches the held PQMuscleGraphView for its
 * R.id.horizontal_axis child, typed as ConstraintLayout, without caching the result.
 */
package com.zenrivel.mobile.ui.widget

import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrivel.mobile.R

internal class PQMuscleGraphHorizontalAxisFinder(private val view: PQMuscleGraphView) : () -> ConstraintLayout {

  override fun invoke() = view.findViewById<ConstraintLayout>(R.id.horizontal_axis)
}
