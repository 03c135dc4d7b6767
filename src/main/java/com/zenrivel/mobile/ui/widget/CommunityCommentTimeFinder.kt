/*
 * Function object whose every call searches the given CommunityCommentView for its R.id.time child
 * and returns it as AppCompatTextView.
 */
package com.zenrivel.mobile.ui.widget

import androidx.appcompat.widget.AppCompatTextView
import com.zenrivel.mobile.R

internal class CommunityCommentTimeFinder(private val view: CommunityCommentView) : () -> AppCompatTextView {

  override fun invoke() = view.findViewById<AppCompatTextView>(R.id.time)
}
