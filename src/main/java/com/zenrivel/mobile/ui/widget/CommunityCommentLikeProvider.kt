/*
 * Function object that finds the like image in its CommunityCommentView owner by id on each call;
 * the owner is fixed at construction.
 */
package com.zenrivel.mobile.ui.widget

import androidx.appcompat.widget.AppCompatImageView
import com.zenrivel.mobile.R

private class CommunityCommentLikeProvider(owner: CommunityCommentView) : () -> AppCompatImageView? {
  val owner: CommunityCommentView

  public override fun invoke(): AppCompatImageView {
    return owner.findViewById(R.id.like)
  }

  init {
    this.owner = owner
  }
}
