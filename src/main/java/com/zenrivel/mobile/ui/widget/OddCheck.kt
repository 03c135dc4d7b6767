/*
 * Tests oddness by a remainder of one, so negative odd numbers give false.
 */
package com.zenrivel.mobile.ui.widget

internal object OddCheck {
    fun isOdd(n: Int): Boolean = n % 2 == 1
}
