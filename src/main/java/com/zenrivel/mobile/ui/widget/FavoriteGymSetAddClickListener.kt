/*
 * Forwards every click to the FavoriteGymSetView's onFirstViewClickCallback; the clicked view is
 * ignored and a null callback does nothing.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View

internal class FavoriteGymSetAddClickListener(private val view: FavoriteGymSetView) : View.OnClickListener {

  override fun onClick(v: View) {
    view.onFirstViewClickCallback?.invoke()
  }
}
