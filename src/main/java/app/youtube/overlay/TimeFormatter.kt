/*
 * Formats seconds as minutes:seconds with fractions truncated, e.g. 125.7 gives "2:05"; minutes
 * never roll into hours.
 */
@file:JvmName("TimeFormatter")

package app.youtube.overlay

import android.annotation.SuppressLint

@SuppressLint("DefaultLocale")
fun formatSeconds(seconds: Float): String {
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60

    return String.format("%d:%02d", minutes.toInt(), remainingSeconds.toInt())
}
