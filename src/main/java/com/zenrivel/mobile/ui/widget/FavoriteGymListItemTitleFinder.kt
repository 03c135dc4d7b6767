/*
 * Function object that, on every call, looks up the R.id.title TextView of the held
 * FavoriteGymListItem.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

internal class FavoriteGymListItemTitleFinder(private val view: FavoriteGymListItem) : () -> TextView {

  override fun invoke() = view.findViewById<TextView>(R.id.title)
}
