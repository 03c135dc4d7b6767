/*
 * ViewPager that ignores all touch input, so pages change only when code sets them.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class UntouchableViewPager(context: Context, attr: AttributeSet?) : ViewPager(context, attr) {
  /**
   * Returning false here never steals gestures from the children, so they still receive their own
   * touches.
   */
  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    return false
  }

  /**
   * Not consuming touches means swiping never moves the pager.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    return false
  }
}
