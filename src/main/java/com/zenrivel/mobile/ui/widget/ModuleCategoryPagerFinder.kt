/*
 * Function object that, on every call, searches the held ModuleCategoryView for the R.id.pager
 * ViewPager.
 */
package com.zenrivel.mobile.ui.widget

import androidx.viewpager.widget.ViewPager
import com.zenrivel.mobile.R

internal class ModuleCategoryPagerFinder(private val view: ModuleCategoryView) : () -> ViewPager {

  override fun invoke() = view.findViewById<ViewPager>(R.id.pager)
}
