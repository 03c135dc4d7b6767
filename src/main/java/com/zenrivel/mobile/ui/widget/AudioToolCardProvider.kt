/*
 * Function object that returns the card view found by id inside its AudioToolCard owner on each
 * call.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View
import com.zenrivel.mobile.R

private class AudioToolCardProvider(private val owner: AudioToolCard) : () -> View {
  public override fun invoke(): View {
    return owner.findViewById(R.id.card)
  }
}
