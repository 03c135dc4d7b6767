package com.zenrivel.mobile.repository

import org.mariuszgromada.math.mxparser.Expression as e_2
import org.mariuszgromada.math.mxparser.Function as f_2

internal class ExpressionFunction(
		private val function: f_2,
) : (Float) -> Float {
	override fun invoke(value: Float): Float = evaluate(value)

	/**
	 * The value is written into the text f(value). A null or NaN result comes back as 0.0f.
	 */
	fun evaluate(value: Float): Float = e_2("f($value)", function).calculate().takeIf { !it.isNaN() }?.toFloat() ?: 0.0f
}
