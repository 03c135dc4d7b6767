/*
 * Extension helpers for list item views: gesture hooks built on GestureDetectorCompat, a like
 * toggle driven by an inflated animator, a ConstraintLayout aspect-ratio setter, and child-view
 * lookups through the finder delegates. The gesture helpers pass every touch event to a detector
 * and report back through a plain callback.
 */
package com.zenrivel.mobile.ui

import android.animation.Animator
import android.animation.AnimatorInflater
import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrivel.mobile.R
import androidx.core.view.GestureDetectorCompat

@SuppressLint("ClickableViewAccessibility")
fun View.onLongPress(listener: () -> Unit) {
    // A view keeps only one touch listener, so a later onLongPress or onScroll on the same view
    // replaces this one.
    setOnTouchListener(object : View.OnTouchListener {
        private val gestureDetector = GestureDetectorCompat(context, object : GestureDetector.OnGestureListener {
            // With onDown false, onTouch returns false for the down event, so the view's own
            // onTouchEvent still handles taps and clicks.
            override fun onDown(e: MotionEvent?): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent?) {
                // do nothing
            }

            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                return false
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            // The detector fires this after the long-press timeout while the finger stays down
            // near where it started.
            override fun onLongPress(e: MotionEvent?) {
                listener.invoke()
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                return false
            }
        })

        override fun onTouch(v: View, event: MotionEvent?): Boolean =
            gestureDetector.onTouchEvent(event)
    })
}

@SuppressLint("ClickableViewAccessibility")
fun View.onScroll(listener: () -> Unit) {
    setOnTouchListener(object : View.OnTouchListener {
        private val gestureDetector = GestureDetectorCompat(context, object : GestureDetector.OnGestureListener {
            override fun onDown(e: MotionEvent?): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent?) {
                // do nothing
            }

            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                return false
            }

            // Called for each move step of a drag, so the listener can run many times per gesture,
            // and once more if it ends in a fling.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                listener.invoke()
                return false
            }

            override fun onLongPress(e: MotionEvent?) {
                // do nothing
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                listener.invoke()
                return false
            }
        })

        override fun onTouch(v: View, event: MotionEvent?): Boolean =
            gestureDetector.onTouchEvent(event)
    })
}

fun View.toggleLike(animId: Int, onLike: (Boolean) -> Unit) {
    // isSelected already holds the new state while the animation plays.
    isSelected = !isSelected
    // A fresh animator is inflated on every call.
    with(AnimatorInflater.loadAnimator(context, animId)) {
        setTarget(this@toggleLike)
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                // Reports the state set above, so a view that was not selected reports true; a
                // cancelled Animator also ends with onAnimationEnd, so the callback still fires.
                onLike(this@toggleLike.isSelected)
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}
        })
        start()
    }
}

fun View.updateDimenRatio(width: Int, height: Int) {
    // Only ConstraintLayout params are changed, and any other params type is left alone.
    when (val params = layoutParams) {
        is ConstraintLayout.LayoutParams -> {
            params.apply {
                dimensionRatio = "$width:$height"
            }.also {
                // Assigning layoutParams back makes the view request a new layout; for example,
                // width 16 and height 9 give the ratio "16:9".
                layoutParams = it
            }
        }
    }
}

/**
 * Each access calls findViewById on the receiver again, with no caching, and yields null when the
 * id is not in its hierarchy.
 */
val View.iconView by ImageViewFinder(R.id.icon)

val View.headerView by TextViewFinder(R.id.header)

val View.titleView by TextViewFinder(R.id.title)

val View.textView by TextViewFinder(R.id.text)

val View.messageView by TextViewFinder(R.id.message)

val View.descriptionView by TextViewFinder(R.id.description)

val View.statusView by TextViewFinder(R.id.status)

val View.progressBarView by ProgressBarFinder(R.id.progressBar)

val View.progressLabelView by TextViewFinder(R.id.progress_label)

val View.progressValueView by TextViewFinder(R.id.progress_value)

val View.startNewActionView by TextViewFinder(R.id.start_new)

val View.reviewActionView by TextViewFinder(R.id.review)

val View.answerView by EditTextFinder(R.id.answer)

val View.pointsView by TextViewFinder(R.id.points)

val View.dividerView by ViewFinder(R.id.divider)

val View.lockIconView by ViewFinder(R.id.lock_icon)

val View.timeView by TextViewFinder(R.id.time)

val View.likeView by ImageViewFinder(R.id.like)

val View.likesCountView by TextViewFinder(R.id.likes_count)
