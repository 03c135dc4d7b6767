/*
 * Function object that finds the pause control in its MediaPlayerView owner by id on each call;
 * the owner is fixed at construction.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View
import com.zenrivel.mobile.R

private class MediaPlayerPauseProvider(owner: MediaPlayerView) : () -> View {
  val owner: MediaPlayerView

  public override fun invoke(): View {
    return owner.findViewById(R.id.pause)
  }

  init {
    this.owner = owner
  }
}
