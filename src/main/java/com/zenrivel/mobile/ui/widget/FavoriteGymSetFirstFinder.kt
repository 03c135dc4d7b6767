/*
 * Function object whose each call repeats the R.id.first lookup inside the held
 * FavoriteGymSetView.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View
import com.zenrivel.mobile.R

internal class FavoriteGymSetFirstFinder(private val view: FavoriteGymSetView) : () -> View {

  override fun invoke() = view.findViewById<View>(R.id.first)
}
