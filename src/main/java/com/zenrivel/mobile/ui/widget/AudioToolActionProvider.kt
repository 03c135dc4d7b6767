/*
 * Function object that looks up the action image inside its AudioToolCard owner by id each time it
 * is invoked.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.ImageView
import com.zenrivel.mobile.R

private class AudioToolActionProvider(private val owner: AudioToolCard) : () -> ImageView? {
  public override fun invoke(): ImageView {
    return owner.findViewById(R.id.action)
  }
}
