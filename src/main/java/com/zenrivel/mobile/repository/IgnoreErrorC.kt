/*
 * Error handler that drops every Throwable without logging or rethrowing it.
 */
package com.zenrivel.mobile.repository

internal object IgnoreErrorC : (Throwable) -> Unit {

	override fun invoke(it: Throwable) = ignoreError(it)

	fun ignoreError(it: Throwable) {
	}
}
