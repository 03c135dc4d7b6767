/*
 * Function object that, on every call, looks up the R.id.indicator child of the held
 * FavoriteGymListItem.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View
import com.zenrivel.mobile.R

internal class FavoriteGymListItemIndicatorFinder(private val view: FavoriteGymListItem) : () -> View {

  override fun invoke() = view.findViewById<View>(R.id.indicator)
}
