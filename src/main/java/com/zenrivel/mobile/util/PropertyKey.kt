package com.zenrivel.mobile.util

/** Property key held as an inline value. */
private inline class PropertyKey(val inlineProperty: String)
