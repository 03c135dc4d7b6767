/*
 * Wraps an mXparser Function as a Float-to-Float function: each call parses and evaluates
 * "f(value)", and a NaN result is returned as 0.
 */
package com.zenrivel.mobile.repository

import org.mariuszgromada.math.mxparser.Expression
import org.mariuszgromada.math.mxparser.Function

internal class ExpressionFunction(
		private val function: Function,
) : (Float) -> Float {
	override fun invoke(value: Float): Float = evaluate(value)

	fun evaluate(value: Float): Float = Expression("f($value)", function).calculate().takeIf { !it.isNaN() }?.toFloat() ?: 0.0f
}
