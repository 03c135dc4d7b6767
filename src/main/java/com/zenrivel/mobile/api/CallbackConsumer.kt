package com.zenrivel.mobile.api

/**
 * Passes each value given to accept to the wrapped lambda unchanged.
 */
class CallbackConsumer(private val consumer: (Any?) -> Unit) : io.reactivex.functions.Consumer<Any> {
    override fun accept(o: Any) = consumer(o)
}
