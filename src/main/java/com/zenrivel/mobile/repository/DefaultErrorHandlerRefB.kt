package com.zenrivel.mobile.repository

/**
 * Passes each error unchanged to logError and adds no handling of its own.
 */
internal object DefaultErrorHandlerRefB: (Throwable) -> Unit {

	override fun invoke(error: Throwable) = handleError(error)

	fun handleError(error: Throwable) = logError(error)
}
