/*
 * Function object that finds the pending view in its CommunityCommentView owner by id on each
 * call; the owner is fixed at construction.
 */
package com.zenrivel.mobile.ui.widget

import android.view.View
import com.zenrivel.mobile.R

private class CommunityCommentPendingProvider(owner: CommunityCommentView) : () -> View? {
  val owner: CommunityCommentView

  public override fun invoke(): View {
    return owner.findViewById(R.id.pending)
  }

  init {
    this.owner = owner
  }
}
