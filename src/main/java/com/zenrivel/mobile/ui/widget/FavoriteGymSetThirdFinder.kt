/*
 * Function object that looks up R.id.third in the held FavoriteGymSetView as a
 * FavoriteGymItemView.
 */
package com.zenrivel.mobile.ui.widget

import com.zenrivel.mobile.R

internal class FavoriteGymSetThirdFinder(private val view: FavoriteGymSetView) : () -> FavoriteGymItemView {

  override fun invoke() = view.findViewById<FavoriteGymItemView>(R.id.third)
}
