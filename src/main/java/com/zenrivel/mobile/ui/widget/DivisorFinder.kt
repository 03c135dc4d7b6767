/*
 * Returns the smallest m from 2 that divides n, rounded down to even, with a quotient under nine,
 * or else n / 2 + 1.
 */
package com.zenrivel.mobile.ui.widget

internal object DivisorFinder {
    fun findDivisor(n: Int): Int {
        val e = if (n % 2 == 0) n else n - 1
        var m = 2
        do {
            if (e % m == 0) {
                if ((e / m) < 9) break
            }
            m++
        } while (m <= n / 2)
        return m
    }
}
