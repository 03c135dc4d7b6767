/*
 * Function object that, on every call, searches the held ModuleCategoryView for its R.id.header
 * child, typed as AppCompatTextView.
 */
package com.zenrivel.mobile.ui.widget

import androidx.appcompat.widget.AppCompatTextView
import com.zenrivel.mobile.R

internal class ModuleCategoryHeaderFinder(private val view: ModuleCategoryView) : () -> AppCompatTextView {

  override fun invoke() = view.findViewById<AppCompatTextView>(R.id.header)
}
