/*
 * Shows a title, a numeric value, a vertical progress indicator and a level text as one styled
 * compound view. Text appearances and the indicator drawable come from the view's styled
 * attributes at construction, each with a default. Setting progress or max turns the pair into a
 * percentage on the indicator's 0 to 100 scale, and setting level writes its text.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrivel.mobile.AppStyleables
import com.zenrivel.mobile.R
import kotlin.math.roundToInt

class PQMuscleProgressView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    private val titleView by lazy(PQMuscleTitleProvider(this))
    private val indicatorView by lazy(PQMuscleProgressIndicatorFinder(this))
    private val valueView by lazy(PQMuscleValueProvider(this))
    private val levelView by lazy(PQMuscleProgressLevelFinder(this))

    init {
        applyStyleAttributes(attrs)
    }

    private fun applyStyleAttributes(attrs: AttributeSet) {
        // Inflated first because the styling below is applied to the inflated children.
        inflate(context, R.layout.widget_pq_muscle_progress, this)
        context.theme.obtainStyledAttributes(
            attrs,
            AppStyleables.PQMuscleProgressView,
            0,
            0
        ).run {
            // Styleable index 0 is the indicator drawable, 1 the level style, 2 the title style
            // and 3 the value style. Each one falls back to its default when the attribute is
            // absent.
            try {
                titleView?.setTextAppearance(
                    context,
                    getResourceId(
                        2,
                        R.style.ZenriVel_PQStatus_TextAppearance_Title
                    )
                )

                valueView?.run {
                    setTextAppearance(
                        context,
                        getResourceId(
                            3,
                            R.style.ZenriVel_PQStatus_TextAppearance_Value
                        )
                    )
                }

                indicatorView?.run {
                    progressDrawable = context.getDrawable(getResourceId(
                        0,
                        R.drawable.pq_vertical_progress
                    ))
                }

                levelView?.run {
                    setTextAppearance(
                        context,
                        getResourceId(
                            1,
                            R.style.ZenriVel_PQStatus_TextAppearance_Level
                        )
                    )
                }
            } finally {
                // Runs even if styling throws, so the TypedArray is always returned.
                recycle()
            }
        }

        // The indicator works in percent, which updateIndicator computes.
        indicatorView?.max = 100
    }

    /**
     * Changing max redraws the indicator for the current progress, and the value text stays as it
     * is.
     */
    var max: Float = 100f
        set(value) {
            field = value
            updateIndicator(progress, value)
        }

    private fun updateIndicator(progress: Float, visibleMax: Float) {
        // Computes the percentage of the visible maximum. 0 / 0 yields NaN, which shows as 0.
        val p = (progress * 100 / visibleMax).run {
            if (isNaN()) 0 else roundToInt()
        }

        // At 10 percent or less, the amount goes to secondary progress and never drops below 2.
        // Above that, primary progress takes it and secondary stays at 2. For example, 3 of 60 is
        // 5 percent and gives secondary 5, while 30 of 60 gives progress 50.
        if (p <= 10) {
            indicatorView?.progress = 0
            indicatorView?.secondaryProgress = kotlin.math.max(2, p)
        } else {
            indicatorView?.progress = p
            indicatorView?.secondaryProgress = 2
        }
    }

    var progress: Float = 0f
        set(value) {
            field = value
            // The value text truncates toward zero, so 7.9 shows as 7.
            valueView?.text = value.toInt().toString()
            updateIndicator(value, max)
        }

    var level: String? = null
        set(value) {
            field = value
            levelView?.text = value
        }
}
