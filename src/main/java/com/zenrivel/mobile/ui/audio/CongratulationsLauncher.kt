/*
 * Builds the Intent that AudioCongratulationActivity reads, using the exact extra keys its getters
 * expect, and starts it for a result so the caller receives RESULT_OK under requestCode after
 * submit. A null powerTarget or caughtUpDay arrives as a missing string, which that screen treats
 * as absent.
 */
package com.zenrivel.mobile.ui.audio

import android.app.Activity
import android.content.Intent

fun Activity.showCongratulations(mode: String, color: Int, drawable: Int,
        id: String, powerPoints: Int, powerTarget: String?, pqReps: Int, coolDownSeconds: Int,
        caughtUpDay: String?, requestCode: Int) {
    val intent = Intent(this, AudioCongratulationActivity::class.java)
    intent.putExtra("extra_mode", mode)
    intent.putExtra("extra_color", color)
    intent.putExtra("extra_drawable", drawable)
    intent.putExtra("extra_id", id)
    intent.putExtra("extra_power_points", powerPoints)
    intent.putExtra("extra_power_target", powerTarget)
    intent.putExtra("extra_pq_reps", pqReps)
    intent.putExtra("extra_cool_down_s", coolDownSeconds)
    intent.putExtra("extra_caught_up_day", caughtUpDay)
    startActivityForResult(intent, requestCode)
}
