package com.zenrivel.mobile.repository

import com.google.gson.JsonObject as o

/**
 * Accepts any o, including null, and drops it.
 */
internal object NoOpConsumer : (o?) -> Unit {
	override fun invoke(it: o?) = consume(it)
	fun consume(it: o?) {}
}
