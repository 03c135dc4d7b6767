/*
 * A floating menu whose plus button opens and closes a round panel with a circular reveal while
 * the button turns 135 degrees. As an observer of a JSON array it keeps the latest array and binds
 * up to three entries into item views, each showing a title and a duration in whole minutes. The
 * item views stay hidden while the panel animates; show() binds them again only after its
 * animation ends, and hide() clears them before it starts. Callbacks report when the panel has
 * opened or closed, an entry tap, and a tap on the first, fixed view.
 */
package com.zenrivel.mobile.ui.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.google.gson.JsonObject as ChatMessage
import com.google.gson.JsonArray as MediaList
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.getDuration
import com.zenrivel.mobile.repository.getHeader
import com.zenrivel.mobile.repository.toSeconds
import com.zenrivel.mobile.util.toJsonObjects
import kotlin.math.roundToInt

class FavoriteGymSetView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    Observer<MediaList> {
    private val plusButton: View by lazy { findViewById<View>(R.id.button) }
    internal val circleLayout: View by lazy { findViewById<View>(R.id.circleLayout) }
    private val firstView: View by lazy { findViewById<View>(R.id.first) }
    internal val secondView: FavoriteGymItemView by lazy { findViewById<FavoriteGymItemView>(R.id.second) }
    internal val thirdView: FavoriteGymItemView by lazy { findViewById<FavoriteGymItemView>(R.id.third) }
    internal val forthView: FavoriteGymItemView by lazy { findViewById<FavoriteGymItemView>(R.id.forth) }
    private val backgroundView: View by lazy { findViewById<View>(R.id.background) }
    /**
     * Array index 0, 1 and 2 map to the second, third and forth views, in the order entries are
     * bound.
     */
    private val itemViews: Array<FavoriteGymItemView> by lazy {
        arrayOf(secondView, thirdView, forthView)
    }

    var onShownCallback: (() -> Unit)? = null
    var onHiddenCallback: (() -> Unit)? = null
    var onItemClickCallback: ((ChatMessage) -> Unit)? = null
    var onFirstViewClickCallback: (() -> Unit)? = null

    /**
     * Latest array from onChanged, kept so that show() can bind the same entries again once its
     * animation ends.
     */
    private var gymSet: MediaList? = null

    /**
     * The panel and background start hidden, so the first plusButton tap takes the show() branch.
     */
    init {
        inflate(context, R.layout.widget_favorite_gym_set, this)
        circleLayout.visibility = View.INVISIBLE
        backgroundView.visibility = View.INVISIBLE

        backgroundView.setOnClickListener {
            hide()
        }
        // Pushes the panel down by half the screen height less the dp40 dimension: with a 2000 px
        // screen and a 100 px dimension, the shift is 1000 - 100 = 900 px.
        val offset = context.resources.displayMetrics.heightPixels / 2f - context.resources.getDimensionPixelSize(
            R.dimen.dp40
        )
        circleLayout.translationY = offset

        plusButton.setOnClickListener {
            // circleLayout is visible only between show() and hide(): the open/closed state.
            if (circleLayout.visibility == View.VISIBLE) {
                hide()
            } else {
                show()
            }
        }
    }

    override fun onChanged(item: MediaList?) {
        gymSet = item
        bindItems()
    }

    /**
     * First sets all three item views invisible with no click listener, then shows only as many as
     * there are entries, so a shorter array leaves no stale items visible or clickable.
     */
    private fun bindItems() {
        firstView.visibility = View.VISIBLE
        firstView.setOnClickListener {
            onFirstViewClickCallback?.invoke()
        }
        itemViews.forEach {
            it.visibility = View.INVISIBLE
            it.setOnClickListener(null)
        }
        // The array is expected to hold at most three objects, one for each slot in itemViews.
        gymSet?.toJsonObjects()?.forEachIndexed { index, void ->
            val view = itemViews[index]
            view.visibility = View.VISIBLE

            view.setTitle(void.getHeader())
            // Converts seconds to rounded minutes, so 150 seconds gives 2.5 and then "3m", and a
            // missing duration gives "0m".
            view.setDuration("${((void.getDuration().toSeconds() ?: 0) / 60f).roundToInt()}m")

            view.setOnClickListener {
                onItemClickCallback?.invoke(void)
            }
        }
    }

    fun hide(animated: Boolean = true) {
        firstView.visibility = View.INVISIBLE
        secondView.visibility = View.INVISIBLE
        thirdView.visibility = View.INVISIBLE
        forthView.visibility = View.INVISIBLE

        // A circular reveal cannot start on a detached view, so the animation runs only when both
        // views are attached; otherwise the else branch sets the closed state at once.
        if (animated && circleLayout.isAttachedToWindow && plusButton.isAttachedToWindow) {
            firstView.post {
                with(AnimatorSet()) {
                    // The circle shrinks around the panel centre from half its width to zero; a
                    // 400 px wide panel goes from radius 200 to 0 while the button turns back from
                    // 135 to 0 degrees.
                    playTogether(
                        ViewAnimationUtils.createCircularReveal(
                            circleLayout,
                            circleLayout.width / 2,
                            circleLayout.height / 2,
                            circleLayout.width / 2f,
                            0f
                        ),
                        ObjectAnimator.ofFloat(plusButton, "rotation", 135f, 0f)
                    )
                    duration = 150
                    interpolator = DecelerateInterpolator()
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        // GONE, not INVISIBLE, closes the panel; onHiddenCallback fires only after
                        // the panel and background are gone.
                        override fun onAnimationEnd(animation: Animator?) {
                            circleLayout.visibility = View.GONE

                            backgroundView.visibility = View.GONE
                            onHiddenCallback?.invoke()
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationStart(animation: Animator?) {
                        }
                    })
                    start()
                }
            }
        } else {
            circleLayout.visibility = View.GONE
            backgroundView.visibility = View.GONE
            // With no animator to reset it, the button's rotation is cleared by hand here.
            plusButton.rotation = 0f
            onHiddenCallback?.invoke()
        }
    }

    fun show() {
        firstView.visibility = View.INVISIBLE
        secondView.visibility = View.INVISIBLE
        thirdView.visibility = View.INVISIBLE
        forthView.visibility = View.INVISIBLE

        // Posted to the view's message queue so the panel turns visible and the reveal starts
        // after the current call returns.
        firstView.post {
            circleLayout.visibility = View.VISIBLE

            with(AnimatorSet()) {
                playTogether(
                    ViewAnimationUtils.createCircularReveal(
                        circleLayout,
                        circleLayout.width / 2,
                        circleLayout.height / 2,
                        0f,
                        circleLayout.width / 2f
                    ),
                    ObjectAnimator.ofFloat(plusButton, "rotation", 0f, 135f)
                )
                duration = 150
                interpolator = AccelerateInterpolator()
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    // The items hidden at the start come back here; the background turns visible
                    // last so that a tap outside the open panel calls hide().
                    override fun onAnimationEnd(animation: Animator?) {
                        bindItems()
                        backgroundView.visibility = View.VISIBLE
                        onShownCallback?.invoke()
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
                start()
            }
        }
    }
}
