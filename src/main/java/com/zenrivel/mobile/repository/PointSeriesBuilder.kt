package com.zenrivel.mobile.repository

internal class PointSeriesBuilder(
		private val count: Long,
		private val expression: ExpressionFunction,
) : (Float) -> ArrayList<Pair<Float, Float>> {
	override operator fun invoke(reference: Float): ArrayList<Pair<Float, Float>> = buildPoints(reference)

	// x runs from 0 at reference to 1 at (count + 1) * reference; a negative count gives no points
	fun buildPoints(reference: Float): ArrayList<Pair<Float, Float>> = ArrayList<Pair<Float, Float>>().apply {
		count.takeIf { it >= 0 }?.let { nonNegativeCount ->
			if (nonNegativeCount > 0 && reference != 0.0f) {
				val right = reference * (nonNegativeCount + 1)
				// The step is a fifth of right, not of right minus reference: reference 2, count 3
				// visits 2, 3.6, 5.2, 6.8, giving x 0, 0.27, 0.53, 0.8.
				val interval = right / 5.0f
				val leftmostPoint = reference / 1.0f
				var value = leftmostPoint
				do {
					add((value - reference) / (nonNegativeCount * reference) to expression(value))
					value += interval
				} while (value < right)
				// The loop stops once value reaches right, so x 1 is added here.
				add(1.0f to expression(right))
			} else {
				add(0.0f to expression(reference))
			}
		}
	}
}
