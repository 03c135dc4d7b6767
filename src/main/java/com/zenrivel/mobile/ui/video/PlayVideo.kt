package com.zenrivel.mobile.ui.video

import android.content.Context
import android.content.Intent
import com.zenrivel.mobile.util.setYoutubeId

/**
 * Opens the full-screen player. The id travels as an intent extra, and YoutubeVideoActivity reads
 * it back with getYoutubeId.
 */
fun Context.playVideo(youtubeId: String) {
    Intent(this, YoutubeVideoActivity::class.java).let {
        it.setYoutubeId(youtubeId)
        startActivity(it)
    }
}
