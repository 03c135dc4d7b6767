/*
 * Combines a title and a PQRepsIndicator, inflated from a layout, and turns a reps count against a
 * maximum into indicator percentages. Styled attributes pick the title appearance and the
 * indicator colours at construction. Setting reps or maxReps passes the count to the indicator and
 * recomputes the arcs through updateProgress.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrivel.mobile.AppStyleables
import com.zenrivel.mobile.R
import kotlin.math.max

class PQRepsProgressView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private val titleView: TextView? by lazy { findViewById(R.id.title) }
    private val indicatorView: PQRepsIndicator? by lazy { findViewById(R.id.pq_reps_indicator) }

    /**
     * Values of zero or below are ignored, so the division in updateProgress never gets a zero
     * maximum.
     */
    var maxReps = 36
        set(value) {
            if (value > 0) {
                field = value
                updateProgress(reps.toFloat(), field.toFloat())
            }
        }
    var reps: Int = 0
        set(value) {
            field = value
            indicatorView?.reps = value
            if (maxReps > 0) {
                updateProgress(value.toFloat(), maxReps.toFloat())
            }
        }
    init {
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        // Inflation must come first, because the lazy view lookups above find nothing before the
        // children exist.
        View.inflate(context, R.layout.widget_pq_reps_progress_view, this)
        // The numeric indices address the PQRepsProgressView styleable's entries by position, and
        // each falls back to the default resource shown.
        context.theme.obtainStyledAttributes(attrs, AppStyleables.PQRepsProgressView, 0, 0)
            .apply {
                try {
                    titleView?.setTextAppearance(
                        context,
                        getResourceId(
                            3,
                            R.style.ZenriVel_PQStatus_TextAppearance_Title
                        )
                    )
                    indicatorView?.setProgressBackgroundColor(
                        getResourceId(
                            1,
                            R.color.progress_background_color
                        )
                    )
                    indicatorView?.setIndicatorBackgroundColor(
                        getResourceId(
                            0,
                            R.color.progress_layout_background_color
                        )
                    )
                    indicatorView?.setProgressColor(
                        getResourceId(
                            2,
                            R.color.orange_color
                        )
                    )
                    indicatorView?.setValueTextColor(
                        getResourceId(
                            4,
                            android.R.color.white
                        )
                    )
                } finally {
                    recycle()
                }
            }
    }

    private fun updateProgress(reps: Float, maxReps: Float) {
        // Percentage of the maximum, with no cap at 100: e.g. 9 of 36 gives 25, showing a 25% main
        // arc with the secondary at 2.
        val progress = (reps * 100) / maxReps
        // Up to 10% only the secondary arc is shown, with a minimum of 2%
        if (progress <= 10) {
            indicatorView?.progress = 0f
            // E.g. 3 of 36 gives about 8.3, drawn as the secondary arc only, and 0 reps still
            // shows the 2% sliver.
            indicatorView?.secondary = max(2f, progress)
        } else {
            indicatorView?.progress = progress
            indicatorView?.secondary = 2f
        }
    }
}
