/*
 * Reports a throwable by printing its stack trace to standard error.
 */
package com.zenrivel.mobile.repository

fun logError(e: Throwable) {
    printTrace(e)
}

private fun printTrace(e: Throwable) {
    e.printStackTrace()
}
