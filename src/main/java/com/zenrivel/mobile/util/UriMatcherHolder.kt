/*
 * Shares one UriMatcher whose only route maps reset_password on its registered host to code 1.
 * Other URIs give NO_MATCH.
 */
package com.zenrivel.mobile.util

import android.content.UriMatcher

object UriMatcherHolder {
    val uriMatcher: UriMatcher
        get() = innerUriMatcher
}

private val innerUriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
    addURI("app-host.example", "reset_password", 1)
}
