/*
 * Function object that looks up the description text inside its AudioToolCard owner by id each
 * time it is invoked.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

private class AudioToolDescriptionProvider(private val owner: AudioToolCard) : () -> TextView? {
  public override fun invoke(): TextView {
    return owner.findViewById(R.id.description)
  }
}
