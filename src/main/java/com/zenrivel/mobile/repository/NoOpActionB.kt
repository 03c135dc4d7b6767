/*
 * Zero-argument callback that performs no action each time it runs.
 */
package com.zenrivel.mobile.repository

internal object NoOpActionB : () -> Unit {

	override fun invoke() = doNothing()

	fun doNothing() {}
}
