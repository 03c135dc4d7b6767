/*
 * Lays out the axes of the muscle graph around a plot view. setRecommendedPQRepsPlot hands the
 * data to the plot and derives a start value and step, rounded to tens, so that five steps cover
 * the data. It passes that range to the plot and writes the five level labels from it. It then
 * rebuilds the horizontal axis labels, counting in days below 14 days and in weeks from 14 on.
 * DivisorFinder and OddCheck decide how many axis labels there are and which number each one
 * shows.
 */
package com.zenrivel.mobile.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PQMusclePlotData
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Draws axis labels and five level labels around the plot, with both scales derived from the given
 * PQMusclePlotData.
 */
class PQMuscleGraphView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    init {
        // Adds the layout's children, including the level0 to level4 labels that
        // setRecommendedPQRepsPlot looks up by id.
        View.inflate(context, R.layout.widget_pq_muscle_graph, this)
    }

    private val horizontalAxisView by lazy(PQMuscleGraphHorizontalAxisFinder(this))
    private val horizontalAxisTitle by lazy(PQMuscleGraphHorizontalAxisTitleFinder(this))
    private val plotView by lazy(PQMuscleGraphPlotFinder(this))

    /**
     * Takes the highest y value across the recommended and user series, and an empty series counts
     * as 100. With recommended empty and user peaking at 40, the result is 100. The minimum series
     * is not consulted.
     */
    private fun computeMaxValue(plotData: PQMusclePlotData): Float {
        val recommendedMaxValue =
            plotData.recommendedPlot.map { it.second }.maxOrNull() ?: 100f
        val userMaxValue = plotData.userPlot.map { it.second }.maxOrNull() ?: 100f
        return max(recommendedMaxValue, userMaxValue)
    }

    /**
     * Takes the lowest y value across the minimum and user series, and an empty series counts as
     * 0. With minimum empty and user lowest at 30, the result is 0.
     */
    private fun computeMinValue(plotData: PQMusclePlotData): Float {
        val minimumMinValue = plotData.minimumPlot.map { it.second }.minOrNull() ?: 0f
        val userMinValue = plotData.userPlot.map { it.second }.minOrNull() ?: 0f
        return min(minimumMinValue, userMinValue)
    }

    @SuppressLint("SetTextI18n")
    private fun buildHorizontalAxis(expectedChildCount: Int) {
        // Above nine entries, labels are grouped so that each one spans valueRange units.
        val valueRange: Int
        // Up to nine entries get one label each. Beyond that, 20 entries give a divisor of 4 and 5
        // labels, while an odd 15 gives a divisor of 2 (found from 14) and 15 / 2 + 1 = 8 labels.
        val labelCount =
            if (expectedChildCount > 9) {
                valueRange = DivisorFinder.findDivisor(expectedChildCount)
                if (OddCheck.isOdd(expectedChildCount)) {
                    (expectedChildCount / valueRange) + 1
                } else {
                    expectedChildCount / valueRange
                }
            } else {
                valueRange = 1
                expectedChildCount
            }

        val layoutInflater = LayoutInflater.from(context)
        // Every label needs its own view id so the ConstraintSet can refer to it; fresh ids are
        // drawn on each rebuild.
        val ids = IntArray(labelCount) { Random.nextInt() }

        horizontalAxisView?.run {
            // Clears labels from any earlier call so repeated data updates do not stack them.
            removeAllViews()

            val c = ConstraintSet()

            for (i in 0 until labelCount) {
                val id = ids[i]
                val label = layoutInflater.inflate(R.layout.horizontal_axis_element, this, false) as AppCompatTextView
                label.id = id
                // Odd or short axes label the first unit of each group (1, 3, 5 … for 15 entries),
                // and even grouped axes label the last unit (4, 8 … 20 for 20 entries).
                label.text =
                    (if (OddCheck.isOdd(expectedChildCount) || expectedChildCount <= 9) {
                        i * valueRange + 1
                    } else {
                        (i + 1) * valueRange
                    }).toString()


                c.constrainHeight(id, ConstraintSet.WRAP_CONTENT)
                // Even grouped labels get a match-constraint width and, below, equal weights, so
                // they share the width evenly. The other labels keep their own width.
                c.constrainWidth(id,
                    if (OddCheck.isOdd(expectedChildCount) || expectedChildCount <= 9) ConstraintSet.WRAP_CONTENT
                    else ConstraintSet.MATCH_CONSTRAINT)
                c.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                c.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

                addView(label)
            }

            // Chains all labels from the parent's left edge to its right edge. Spread-inside pins
            // the first and last label to the edges, while plain spread with weights gives each
            // label an equal share of the width.
            c.createHorizontalChain(
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT,
                ids,
                if (OddCheck.isOdd(expectedChildCount) || expectedChildCount <= 9) null
                else FloatArray(labelCount) { 1f },
                if (OddCheck.isOdd(expectedChildCount) || expectedChildCount <= 9) ConstraintSet.CHAIN_SPREAD_INSIDE
                else ConstraintSet.CHAIN_SPREAD
            )

            // Applied after all labels are added, so the constraints reach every new child.
            c.applyTo(this@run)
        }
    }

    @SuppressLint("SetTextI18n")
    fun setRecommendedPQRepsPlot(plotData: PQMusclePlotData) {
        plotView.setRecommendedPQRepsPlot(plotData)

        val maxLimit = computeMaxValue(plotData).roundToInt()
        val minLimit = computeMinValue(plotData).roundToInt()
        // The step is a quarter of the span, floored to a multiple of ten. With max 87 and min 12
        // that is 75 / 4 / 10 * 10 = 10, and a span under 40 gives a step of 0.
        var limit = ((computeMaxValue(plotData) - computeMinValue(plotData)).roundToInt() / 4 / 10) * 10
        // Floors the minimum to a multiple of ten, so 12 gives 10.
        var startLimit = minLimit / 10 * 10
        // Grow the step until the five levels reach the maximum value.
        while (startLimit + ( 5 * limit) < maxLimit) {
            // In the example, 10 + 5 * 10 = 60 is below 87, so the step grows to 20 and 10 + 5 *
            // 20 = 110 ends the loop.
            limit += 10
        }

        // The plot spans all five steps, but the labels below show only the first five values (10,
        // 30, 50, 70, 90), which leaves the top value 110 unlabelled.
        plotView.setRange(startLimit.toFloat(), (startLimit + (limit * 5)).toFloat())

        val levelTextViewIds = listOf(
            R.id.level0,
            R.id.level1,
            R.id.level2,
            R.id.level3,
            R.id.level4
        )

        levelTextViewIds.map { findViewById<AppCompatTextView>(it) }
            .forEachIndexed { i, textView -> textView.text = (startLimit + (i * limit)).toString() }


        val days = plotData.days
        // From 14 days on, the axis counts weeks and rounds up, so 20 days become 3 weeks.
        if (days >= 14) {
            val daysModWeek = days % 7
            val daysDivWeek = days / 7
            val weeks = if (daysModWeek > 0) daysDivWeek + 1 else daysDivWeek

            buildHorizontalAxis(weeks)
            horizontalAxisTitle?.text = context.getText(R.string.weeks)
        } else {
            // Fewer than two days still get a two-label axis.
            buildHorizontalAxis(if (days > 1) days else 2)
            horizontalAxisTitle?.text = context.getText(R.string.days)
        }
    }
}
