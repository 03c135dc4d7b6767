/*
 * Lambda-style finder: each invocation looks up the R.id.title TextView inside the held
 * FavoriteGymItemView.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

internal class FavoriteGymItemTitleFinder(private val view: FavoriteGymItemView) : () -> TextView {

  override fun invoke() = view.findViewById<TextView>(R.id.title)
}
