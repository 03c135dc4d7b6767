/*
 * Function object that, on every call, searches the held ModuleCategoryView for the R.id.indicator
 * LinearLayout.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.LinearLayout
import com.zenrivel.mobile.R

internal class ModuleCategoryIndicatorFinder(private val view: ModuleCategoryView) : () -> LinearLayout {

  override fun invoke() = view.findViewById<LinearLayout>(R.id.indicator)
}
