/*
 * Helpers that open the saboteur buster screen, optionally passing a caught-up day that the
 * activity forwards to its fragment.
 */
package com.zenrivel.mobile.ui.buster

import android.app.Activity
import android.content.Intent

fun Activity.showSaboteurBuster() {
    startActivity(createSaboteurBusterIntent())
}

fun Activity.createSaboteurBusterIntent(caughtUpDay: String? = null): Intent = Intent(this, SaboteurBusterActivity::class.java).apply {
    putExtra("extra_caught_up_day", caughtUpDay)
}
