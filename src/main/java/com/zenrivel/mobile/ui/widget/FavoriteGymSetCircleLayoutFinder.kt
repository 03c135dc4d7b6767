/*
 * Function object that, on every call, looks up the R.id.circle_layout child inside the held
 * FavoriteGymSetView.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View
import com.zenrivel.mobile.R

internal class FavoriteGymSetCircleLayoutFinder(private val view: FavoriteGymSetView) : () -> View {

  override fun invoke() = view.findViewById<View>(R.id.circle_layout)
}
