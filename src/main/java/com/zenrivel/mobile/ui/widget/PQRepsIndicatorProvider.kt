/*
 * Function object that finds the PQRepsIndicator in its PQRepsProgressView owner by id on each
 * call; the owner is fixed at construction.
 */
package com.zenrivel.mobile.ui.widget

import com.zenrivel.mobile.R

private class PQRepsIndicatorProvider(owner: PQRepsProgressView) : () -> PQRepsIndicator? {
  val owner: PQRepsProgressView

  public override fun invoke(): PQRepsIndicator {
    return owner.findViewById(R.id.indicator)
  }

  init {
    this.owner = owner
  }
}
