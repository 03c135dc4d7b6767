/*
 * Function object that finds the likes-count text in its CommunityCommentView owner by id on each
 * call; the owner is fixed at construction.
 */
package com.zenrivel.mobile.ui.widget

import androidx.appcompat.widget.AppCompatTextView
import com.zenrivel.mobile.R

private class CommunityCommentLikesCountProvider(owner: CommunityCommentView) : () -> AppCompatTextView?
{
  val owner: CommunityCommentView

  public override fun invoke(): AppCompatTextView {
    return owner.findViewById(R.id.likes_count)
  }

  init {
    this.owner = owner
  }
}
