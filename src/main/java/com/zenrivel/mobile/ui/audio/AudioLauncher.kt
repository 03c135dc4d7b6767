/*
 * Packs the mode, the colour and drawable resource ids, the header and the optional day into an
 * Intent and opens AudioActivity; the JsonObject item travels as its JSON string.
 */
package com.zenrivel.mobile.ui.audio

import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject

fun Context.startAudioActivity(mode: String, color: Int, drawable: Int, item: JsonObject, header: String, caughtUpDay: String? = null) {
    val intent = Intent(this, AudioActivity::class.java)
    intent.putExtra("mode", mode)
    intent.putExtra("extra_color", color)
    intent.putExtra("extra_drawable", drawable)
    intent.putExtra("extra_item", item.toString())
    intent.putExtra("extra_header", header)
    intent.putExtra("extra_caught_up_day", caughtUpDay)
    startActivity(intent)
}
