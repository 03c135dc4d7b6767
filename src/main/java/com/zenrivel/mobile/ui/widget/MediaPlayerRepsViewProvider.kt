/*
 * Function object that finds the reps text in its MediaPlayerView owner by id on each call; the
 * owner is fixed at construction.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

private class MediaPlayerRepsViewProvider(owner: MediaPlayerView) : () -> TextView? {
  val owner: MediaPlayerView

  public override fun invoke(): TextView {
    return owner.findViewById(R.id.pq_reps_view)
  }

  init {
    this.owner = owner
  }
}
