package com.zenrivel.mobile.util

/**
 * Arguments are never read, but callers still build their message strings before each call.
 */
class Logging {
    // Logging is switched off: every call does nothing and returns 0.
    companion object {
        fun verbose(
            tag: String,
            msg: String
        ) = 0

        fun info(tag: String, msg: String) = 0

        fun warning(
            tag: String,
            msg: String, tr: Throwable
        ) = 0

        fun debug(
            tag: String,
            msg: String
        ) = 0

        fun error(tag: String, msg: String) =
            0
    }
}
