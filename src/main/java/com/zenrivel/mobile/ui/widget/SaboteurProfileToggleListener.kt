/*
 * Click handler that expands or collapses the details section of a SaboteurProfileView. Each click
 * reads the current visibility of the owner's details view and flips it, then updates the owner's
 * show-more label to match: its text, its color and the arrow drawn at its end. Label and details
 * stay in step only while both are changed by this listener.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View
import androidx.core.content.ContextCompat
import com.zenrivel.mobile.R

internal class SaboteurProfileToggleListener(owner: SaboteurProfileView) : View.OnClickListener {
  private val owner: SaboteurProfileView

  public override fun onClick(view: View?) {
    // Only VISIBLE and GONE are handled; if the details view is INVISIBLE or null, the click
    // changes nothing.
    when (owner.detailsView?.visibility) {
      View.VISIBLE -> {
        owner.detailsView?.visibility = View.GONE
        owner.showMoreView?.setText(R.string.show_more)
        owner.showMoreView?.setTextColor(
            ContextCompat.getColor(owner.context, R.color.color_user))
        // Arguments are left, top, right, bottom, so the arrow is placed to the right of the label
        // and the other sides stay empty.
        owner.showMoreView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_more,
            0)
      }
      // Expanding is the mirror of collapsing: details shown, label switched to "show less" with
      // the primary color and the less-arrow.
      View.GONE -> {
        owner.detailsView?.visibility = View.VISIBLE
        owner.showMoreView?.setText(R.string.show_less)
        owner.showMoreView?.setTextColor(
            ContextCompat.getColor(owner.context, R.color.colorPrimary))
        owner.showMoreView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_less,
            0)
      }
    }
  }

  init {
    this.owner = owner
  }
}
