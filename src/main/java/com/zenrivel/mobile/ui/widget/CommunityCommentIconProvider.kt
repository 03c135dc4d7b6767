/*
 * Function object that finds the icon image in its CommunityCommentView owner by id on each call;
 * the owner is fixed at construction.
 */
package com.zenrivel.mobile.ui.widget

import androidx.appcompat.widget.AppCompatImageView
import com.zenrivel.mobile.R

private class CommunityCommentIconProvider(owner: CommunityCommentView) : () -> AppCompatImageView? {
  val owner: CommunityCommentView

  public override fun invoke(): AppCompatImageView {
    return owner.findViewById(R.id.icon)
  }

  init {
    this.owner = owner
  }
}
