package com.zenrivel.mobile.ui.video

import android.content.Context
import android.content.Intent
import com.zenrivel.mobile.util.youtubeId

/**
 * Opens the full-screen player. The id travels as an intent extra, and YoutubeVideoActivity reads
 * it back with youtubeId.
 */
fun Context.playVideo(youtubeId: String) {
    Intent(this, YoutubeVideoActivity::class.java).let {
        it.youtubeId = youtubeId
        startActivity(it)
    }
}
