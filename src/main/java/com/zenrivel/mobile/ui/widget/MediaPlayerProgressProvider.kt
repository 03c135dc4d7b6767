/*
 * Function object that finds the media progress bar in its MediaPlayerView owner by id on each
 * call; the owner is fixed at construction.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.ProgressBar
import com.zenrivel.mobile.R

private class MediaPlayerProgressProvider(owner: MediaPlayerView) : () -> ProgressBar? {
  val owner: MediaPlayerView

  public override fun invoke(): ProgressBar {
    return owner.findViewById(R.id.media_progress)
  }

  init {
    this.owner = owner
  }
}
