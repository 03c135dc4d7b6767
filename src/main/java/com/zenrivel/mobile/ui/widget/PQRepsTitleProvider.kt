/*
 * Function object that finds the title text in its PQRepsProgressView owner by id on each call;
 * the owner is fixed at construction.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

private class PQRepsTitleProvider(owner: PQRepsProgressView) : () -> TextView? {
  val owner: PQRepsProgressView

  public override fun invoke(): TextView {
    return owner.findViewById(R.id.title)
  }

  init {
    this.owner = owner
  }
}
