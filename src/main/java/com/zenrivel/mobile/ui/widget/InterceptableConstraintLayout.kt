/*
 * Lets a caller-supplied lambda take touch events away from the children.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

class InterceptableConstraintLayout(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {
    var touchInterceptor: ((MotionEvent) -> Boolean)? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The elvis operator binds tighter than ||, so a null lambda counts as false and
        // ConstraintLayout's own decision still applies.
        return touchInterceptor?.invoke(ev) ?: false || super.onInterceptTouchEvent(ev)
    }
}
