/*
 * Draws the plot area of the muscle graph: four horizontal grid lines, a left and bottom border,
 * and three polylines for the recommended, minimum and user series. setRecommendedPQRepsPlot only
 * stores the data, while setRange stores the vertical range and requests a new layout. The paths
 * are rebuilt in onMeasure from the stored data and range, then stroked in onDraw. Data must
 * therefore be set before setRange, or before the next layout pass, for it to show.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PQMusclePlotData

class PQMusclePlotView(context: Context, attrs: AttributeSet) :
    View(context, attrs) {

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Resolved in pixels. It is used as the line width and as the gap between dashes.
     */
    private val strokeWidth = resources.getDimension(R.dimen.dp3)
    /**
     * Also serves as the corner radius of the user line and as the length of a single-point
     * segment.
     */
    private val dashLength = resources.getDimension(R.dimen.dp10)

    private var plotData: PQMusclePlotData? = null
    /**
     * The vertical range is 0 to 100 until setRange is called.
     */
    private var minValue = 0f
    private var maxValue = 100f

    private val gridPaint by lazy {
        Paint().apply { color = ContextCompat.getColor(context, R.color.grid_line) }
    }

    private val recommendedPath by lazy { Path() }

    private val recommendedPaint by lazy {
        Paint().apply {
            color = ContextCompat.getColor(context, R.color.recommended)
            style = Paint.Style.STROKE
            strokeWidth = this@PQMusclePlotView.strokeWidth
            // The pattern alternates a dash of dashLength with a gap of strokeWidth, starting at
            // phase 0.
            pathEffect = DashPathEffect(
                floatArrayOf(dashLength, this@PQMusclePlotView.strokeWidth),
                0f
            )
            isAntiAlias = true
        }
    }

    private val minPath by lazy { Path() }

    private val minPaint by lazy {
        Paint().apply {
            color = ContextCompat.getColor(context, R.color.min)
            style = Paint.Style.STROKE
            strokeWidth = this@PQMusclePlotView.strokeWidth
            pathEffect = DashPathEffect(
                floatArrayOf(dashLength, this@PQMusclePlotView.strokeWidth),
                0f
            )
            isAntiAlias = true
        }
    }

    private val primaryPath by lazy { Path() }

    private val primaryPaint by lazy {
        Paint().apply {
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            style = Paint.Style.STROKE
            strokeWidth = this@PQMusclePlotView.strokeWidth
            isAntiAlias = true
            // Rounds the joins of the user line with a radius of dashLength instead of dashing it
            // like the other two lines.
            pathEffect = CornerPathEffect(dashLength)
        }
    }

    private val borderPaint by lazy {
        Paint().apply { color = ContextCompat.getColor(context, R.color.border) }
    }

    /**
     * Rebuilds one path from points whose x is a fraction of the width and whose y is in data
     * units. An empty list leaves the path as it was after the previous build.
     */
    private fun buildPath(path: Path, list: List<Pair<Float, Float>>) {
        if (list.map { it.first }.maxOrNull() != null) {
            val visibleSets = list
            val xScaler = { value: Float -> value * measuredWidth }
            // Places minValue on the bottom edge and maxValue on the top edge. With height 500 and
            // range 10 to 110, a value of 60 lands at 500 - 50 * 500 / 100 = 250.
            val yScaler = { value: Float ->
                measuredHeight - (value - minValue) * measuredHeight / (maxValue - minValue)
            }
            path.reset()
            if (visibleSets.size > 1) {
                val iterator = visibleSets.iterator()
                val startEntry = iterator.next()
                path.moveTo(xScaler(startEntry.first), yScaler(startEntry.second))
                while (iterator.hasNext()) {
                    val middleEntry = iterator.next()
                    path.lineTo(xScaler(middleEntry.first), yScaler(middleEntry.second))
                }
            } else if (visibleSets.size == 1) {
                val entry = visibleSets[0]
                // A single point becomes a short horizontal segment of dashLength at the left
                // edge, and its x is ignored.
                path.moveTo(0f, yScaler(entry.second))
                path.lineTo(dashLength, yScaler(entry.second))
            }
        }
    }

    fun setRange(min: Float, max: Float) {
        minValue = min
        maxValue = max
        // The paths are built in onMeasure, so a laid-out plot is measured again for the new
        // data and range.
        requestLayout()
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        // Lines are one fifth of the height apart, so a height of 500 puts grid lines at 100, 200,
        // 300 and 400.
        val lineOffset = measuredHeight / 5
        IntProgression.fromClosedRange(
            lineOffset,
            measuredHeight - lineOffset,
            lineOffset
        ).forEach {
            canvas?.drawLine(
                0f,
                it.toFloat(),
                measuredWidth.toFloat(),
                it.toFloat(),
                gridPaint
            )
        }

        canvas?.drawLine(
            0f,
            0f,
            0f,
            height.toFloat(),
            borderPaint
        )

        // Drawn one pixel above the bottom so it falls inside the view.
        canvas?.drawLine(
            0f,
            height.toFloat() - 1f,
            width.toFloat(),
            height.toFloat() - 1f,
            borderPaint
        )

        // The user line is drawn last so it sits over the two dashed lines.
        canvas?.drawPath(recommendedPath, recommendedPaint)
        canvas?.drawPath(minPath, minPaint)
        canvas?.drawPath(primaryPath, primaryPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Paths need a non-zero size because both scalers multiply by the measured dimensions.
        if (measuredHeight <= 0) {
            return
        }

        if (measuredWidth <= 0) {
            return
        }

        plotData?.run {
            buildPath(recommendedPath, recommendedPlot)
            buildPath(minPath, minimumPlot)
            buildPath(primaryPath, userPlot)
        }
    }

    fun setRecommendedPQRepsPlot(plotData: PQMusclePlotData) {
        // Requests no redraw or layout. The paths pick up this data on the next measure, such as
        // the one setRange requests.
        this.plotData = plotData
    }
}
