/*
 * Function object that returns the "new" indicator view found by id inside its AudioToolCard owner
 * on each call.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View
import com.zenrivel.mobile.R

private class AudioToolNewIndicatorProvider(private val owner: AudioToolCard) : () -> View {
  public override fun invoke(): View {
    return owner.findViewById(R.id.new_indicator)
  }
}
