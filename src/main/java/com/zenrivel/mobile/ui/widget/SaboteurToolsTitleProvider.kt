/*
 * Function object that finds the title text in its SaboteurTools owner by id on each call; the
 * owner is fixed at construction.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

private class SaboteurToolsTitleProvider(owner: SaboteurTools) : () -> TextView? {
  private val owner: SaboteurTools

  public override fun invoke(): TextView {
    return owner.findViewById(R.id.title)
  }

  init {
    this.owner = owner
  }
}
