/*
 * Function object that finds the value text in its PQMuscleProgressView owner by id on each call;
 * the owner is fixed at construction.
 */
package com.zenrivel.mobile.ui.widget

import android.widget.TextView
import com.zenrivel.mobile.R

internal class PQMuscleValueProvider(owner: PQMuscleProgressView) : () -> TextView? {
  val owner: PQMuscleProgressView

  public override fun invoke(): TextView {
    return owner.findViewById(R.id.value)
  }

  init {
    this.owner = owner
  }
}
