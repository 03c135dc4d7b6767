/*
 * A SimpleDateFormat fixed to yyyy-MM-dd in the US locale.
 */
package com.zenrivel.mobile.util

import java.text.SimpleDateFormat
import java.util.Locale

class IsoDateFormat :
    SimpleDateFormat("yyyy-MM-dd", Locale.US)
