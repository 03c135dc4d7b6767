/*
 * One state snapshot: optional result, optional error, and a loading flag.
 */
package com.zenrivel.mobile.repository

data class PIResponse<T>(val result: T?, val error: Throwable?, val isLoading: Boolean)
