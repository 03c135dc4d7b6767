/*
 * Function object whose each call repeats the R.id.plot lookup in the held PQMuscleGraphView,
 * typed as PQMusclePlotView.
 */
package com.zenrivel.mobile.ui.widget

import com.zenrivel.mobile.R

internal class PQMuscleGraphPlotFinder(private val view: PQMuscleGraphView) : () -> PQMusclePlotView {

  override fun invoke() = view.findViewById<PQMusclePlotView>(R.id.plot)
}
