/*
 * Immutable snapshot of a paged load: items, metadata, separate loading and error values for the
 * first and next page, and the cursor for the following page.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonArray
import com.google.gson.JsonObject

data class PIPageableResponse(val data: JsonArray? = null,
                              val meta: JsonObject? = null,
                              val isLoading: Boolean = false,
                              val isNextLoading: Boolean = false,
                              val error: Throwable? = null,
                              val nextError: Throwable? = null,
                              val nextPage: String? = null) {
    fun hasData(): Boolean =
        data != null

    /**
     * Zero while no data has been loaded.
     */
    val count: Int
        get() = data?.size() ?: 0

    fun hasError(): Boolean =
        error != null

    fun hasNextError(): Boolean =
        nextError != null

    fun hasNextPage(): Boolean =
        nextPage != null
}
typealias PageableResponse = PIPageableResponse
