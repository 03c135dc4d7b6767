/*
 * Function object that finds the message text in its CommunityCommentView owner and prepares it
 * for links before handing it back.
 */
package com.zenrivel.mobile.ui.widget

import android.text.method.LinkMovementMethod
import androidx.appcompat.widget.AppCompatTextView
import com.zenrivel.mobile.R

private class CommunityCommentMessageProvider(
    owner: CommunityCommentView) : () -> AppCompatTextView? {
  val owner: CommunityCommentView

  public override fun invoke(): AppCompatTextView {
    val message = owner.findViewById<AppCompatTextView>(R.id.message)
    // A link movement method lets clickable spans in the text react to taps; each call installs a
    // new instance on the view.
    message.movementMethod = LinkMovementMethod()
    return message
  }

  init {
    this.owner = owner
  }
}
