/*
 * Function object that, on every call, looks up the R.id.background_view child inside the held
 * FavoriteGymSetView.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View
import com.zenrivel.mobile.R

internal class FavoriteGymSetBackgroundFinder(private val view: FavoriteGymSetView) : () -> View {

  override fun invoke() = view.findViewById<View>(R.id.background_view)
}
