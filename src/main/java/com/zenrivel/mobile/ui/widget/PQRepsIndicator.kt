/*
 * Draws a circular gauge in layers: a filled background disc, two pie wedges for a secondary value
 * and a main value on a 0–100 scale, a smaller disc that hollows the wedges into a ring, a bottom
 * wedge that hides the unused sector, and the reps count as centred text. Setting progress,
 * secondary or reps triggers a redraw. Because onDraw reads all three together, the caller decides
 * what each arc shows.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zenrivel.mobile.R
import kotlin.math.min

class PQRepsIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Scale for both arcs: a value of 100 sweeps the full 260 degrees.
     */
    private val maxValue = 100f
    /**
     * Added to the text baseline in onDraw, because drawText places text by its baseline rather
     * than its centre.
     */
    private var valueShift = 0f

    private val progressBackgroundPaint = Paint()
    private val progressPaint = Paint()
    private val secondaryPaint = Paint()
    private val indicatorBackgroundPaint = Paint()
    private val valuePaint = Paint()

    init {
        initPaints()
    }

    private fun initPaints() {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        progressBackgroundPaint.color = ContextCompat.getColor(context, R.color.progress_background_color)
        progressBackgroundPaint.isAntiAlias = true
        progressPaint.color = ContextCompat.getColor(context, R.color.orange_color)
        progressPaint.isAntiAlias = true
        indicatorBackgroundPaint.color = ContextCompat.getColor(context, R.color.progress_layout_background_color)
        indicatorBackgroundPaint.isAntiAlias = true

        secondaryPaint.color = ContextCompat.getColor(context, R.color.color_pq_secondary_progress)
        secondaryPaint.isAntiAlias = true

        valuePaint.color = ContextCompat.getColor(context, android.R.color.white)
        valuePaint.typeface = Typeface.create("sans-serif-regular", Typeface.NORMAL)
        valuePaint.textSize = context.resources.getDimension(R.dimen.pq_reps_value_size_16sp)
        valuePaint.textAlign = Paint.Align.CENTER
        valuePaint.isAntiAlias = true
        valueShift = context.resources.getDimension(R.dimen.pq_reps_value_shift)
    }

    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    var secondary = 0f
        set(value) {
            field = value
            invalidate()
        }

    var reps = 0
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The gauge fits the smaller side and is centred, e.g. a view 200 wide by 120 high gives
        // radius 60 at (100, 60).
        val diameter = min(height, width)
        val xPos: Float = (width / 2.0).toFloat()
        val yPos: Float = (height / 2.0).toFloat()
        val radius: Float = diameter / 2.0f

        canvas?.drawCircle(xPos, yPos, radius, progressBackgroundPaint)
        // Arcs start at 140 degrees and span up to 260 degrees for the full value
        if (secondary > 0f) {
            // Drawn before the main arc so the main arc covers the part they share. With useCenter
            // true it is a wedge from the centre, e.g. secondary 2 sweeps 5.2 degrees.
            canvas?.drawArc(
                xPos - radius,
                yPos - radius,
                xPos + radius,
                yPos + radius,
                140f,
                (260f * (secondary / maxValue)),
                true,
                secondaryPaint
            )
        }
        // Progress 50 sweeps 130 degrees, from 140 to 270, which is up to the top of the circle.
        if (progress > 0) {
            canvas?.drawArc(
                xPos - radius,
                yPos - radius,
                xPos + radius,
                yPos + radius,
                140f,
                (260f * (progress / maxValue)),
                true,
                progressPaint
            )
        }

        // Must come after the wedges: it paints over their inner half, leaving ring segments, and
        // gives the text its backing.
        canvas?.drawCircle(xPos, yPos, radius / 2, indicatorBackgroundPaint)
        // Covers the bottom gap between the arc's end and start
        canvas?.drawArc(
            xPos - radius,
            yPos - radius,
            xPos + radius,
            yPos + radius,
            40f,
            100f,
            true,
            indicatorBackgroundPaint
        )
        canvas?.drawText(reps.toString(), xPos, yPos + valueShift, valuePaint)
    }

    /**
     * The colour setters only change the paint, and the change appears on the next draw.
     */
    fun setIndicatorBackgroundColor(res: Int) {
        indicatorBackgroundPaint.color = ContextCompat.getColor(context, res)
    }

    fun setProgressBackgroundColor(res: Int) {
        progressBackgroundPaint.color = ContextCompat.getColor(context, res)
    }

    fun setProgressColor(res: Int) {
        progressPaint.color = ContextCompat.getColor(context, res)
    }

    fun setValueTextColor(res: Int) {
        valuePaint.color = ContextCompat.getColor(context, res)
    }
}
