package com.zenrivel.mobile.ui.widget

import android.view.View

internal class FavoriteGymSetToggleClickListener(private val view: FavoriteGymSetView) : View.OnClickListener {

  override fun onClick(v: View) {
    // Only VISIBLE and GONE are handled; while INVISIBLE, a click does nothing.
    when (view.circleLayout.visibility) {
      // When circleLayout is already shown, the tap goes to the first view's callback.
      View.VISIBLE -> view.onFirstViewClickCallback?.invoke()
      // While circleLayout is gone, a tap calls show() instead of the callback.
      View.GONE -> view.show()
    }
  }
}
