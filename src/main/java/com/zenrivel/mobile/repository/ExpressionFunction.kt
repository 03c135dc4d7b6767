package com.zenrivel.mobile.repository

import i.a.a.a.e_2
import i.a.a.a.f_2

internal class ExpressionFunction(
		private val function: f_2,
) : (Float) -> Float {
	override fun invoke(value: Float): Float = evaluate(value)

	/**
	 * The value is written into the text f(value). A null or NaN result comes back as 0.0f.
	 */
	fun evaluate(value: Float): Float = e_2("f($value)", function).Q2()?.takeIf { !it.isNaN() }?.toFloat() ?: 0.0f
}
