/*
 * Builds and starts intents for SagePowerActivity, using the extra keys that the activity reads.
 */
package com.zenrivel.mobile.ui.sage

import android.content.Context
import android.content.Intent

fun Context.getShowSagePowerIntent(sageKey: String, caughtUpDay: String? = null): Intent {
    val result = Intent(this, SagePowerActivity::class.java)
    result.putExtra("extra_sage_key", sageKey)
    result.putExtra("extra_caught_up_day", caughtUpDay)
    return result
}

/**
 * Launches without a caught-up day, since the builder's default is null.
 */
fun Context.showSagePower(sageKey: String) {
    val intent = getShowSagePowerIntent(sageKey)
    startActivity(intent)
}
