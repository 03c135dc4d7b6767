package com.zenrivel.mobile.repository

import com.google.gson.JsonObject

/**
 * Accepts any JsonObject, including null, and drops it.
 */
internal object NoOpConsumer : (JsonObject?) -> Unit {
	override fun invoke(it: JsonObject?) = consume(it)
	fun consume(it: JsonObject?) {}
}
