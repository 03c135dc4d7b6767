package com.zenrivel.mobile.ui.community2

import c.b.c.i_2
import c.b.c.o

/**
 * The defaults describe an idle state with no data, no errors and no next page.
 */
data class PIPageableResponse(val data: i_2? = null,
                              val meta: o? = null,
                              val isLoading: Boolean = false,
                              val isNextLoading: Boolean = false,
                              val error: Throwable? = null,
                              val nextError: Throwable? = null,
                              val nextPage: String? = null) {
    val hasData: Boolean
        get() = data != null

    /**
     * Zero both when data is null and when it is empty.
     */
    val count: Int
        get() = data?.size() ?: 0

    val hasError: Boolean
        get() = error != null

    val hasNextError: Boolean
        get() = nextError != null

    val hasNextPage: Boolean
        get() = nextPage != null
}
