package com.zenrivel.mobile.api

/**
 * Passes each value given to d to the wrapped lambda unchanged.
 */
class CallbackConsumer(private val consumer: (Any?) -> Unit) : e.b.r.c_2<Any> {
    override fun d(o: Any) = consumer(o)
}
