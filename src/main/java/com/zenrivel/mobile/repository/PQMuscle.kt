/*
 * Pairs a float value with an integer level, compared by value.
 */
package com.zenrivel.mobile.repository

data class PQMuscle(val value: Float, val level: Int)
