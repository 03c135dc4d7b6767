/*
 * Function object that finds the tools LinearLayout in its SaboteurTools owner by id on each call,
 * passing on null if none is found.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.LinearLayout
import com.zenrivel.mobile.R

private class SaboteurToolsLayoutProvider(owner: SaboteurTools) : () -> LinearLayout? {
  val owner: SaboteurTools

  public override fun invoke(): LinearLayout? {
    return owner.findViewById(R.id.tools)
  }

  init {
    this.owner = owner
  }
}
