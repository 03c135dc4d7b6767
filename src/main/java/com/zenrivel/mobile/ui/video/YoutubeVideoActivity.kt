/*
 * Plays a single video whose id arrives as an intent extra, and closes itself if the id is missing
 * or once the video ends. onCreate shows the loading view, then initializes the player with a
 * listener that loads the video when the player is ready. As player states arrive, the listener
 * switches between the loading view and the player view. It keeps the last reported playback
 * second so that buffering before any playback counts as loading.
 */
package com.zenrivel.mobile.ui.video

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.util.youtubeId

class YoutubeVideoActivity : AppCompatActivity() {

    private val playerView by lazy {
        findViewById<YouTubePlayerView>(R.id.youtube_player_view)
    }

    private val loadingView by lazy {
        findViewById<View>(R.id.loading_view)
    }

    private fun showLoading() {
        playerView?.visibility = View.INVISIBLE
        loadingView?.visibility = View.VISIBLE
    }

    private fun showPlayer() {
        playerView?.visibility = View.VISIBLE
        loadingView?.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_youtube)

        // Without an id there is nothing to load, so the activity closes before the player is set
        // up.
        val youtubeId = intent.youtubeId ?: run {
            finish()
            return
        }

        showLoading()

        playerView?.initialize(object : AbstractYouTubePlayerListener() {

            // Stays -1 until the player reports a position; any reported second, including 0,
            // marks that playback has begun.
            private var currentSecond: Float = -1f

            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
                super.onCurrentSecond(youTubePlayer, second)
                currentSecond = second
            }

            override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
                when (state) {
                    PlayerState.UNKNOWN,
                    PlayerState.VIDEO_CUED -> {
                        showLoading()
                    }
                    PlayerState.ENDED -> {
                        finish()
                    }
                    // Buffering at start keeps the loading view, while buffering mid-video, for
                    // example after currentSecond became 12.5, leaves the player visible.
                    PlayerState.BUFFERING -> {
                        if (currentSecond >= 0f) {
                            showPlayer()
                        } else {
                            showLoading()
                        }
                    }
                    else -> {
                        showPlayer()
                    }
                }
            }

            override fun onReady(youTubePlayer: YouTubePlayer) {
                super.onReady(youTubePlayer)

                youTubePlayer.loadVideo(youtubeId, 0f)
            }

            override fun onError(youTubePlayer: YouTubePlayer, error: PlayerError) {
                super.onError(youTubePlayer, error)

                // An error reveals the player view rather than keeping the loading view shown.
                showPlayer()
            }
        }, false)

        // Registering the view as a lifecycle observer lets it follow the activity's lifecycle.
        playerView?.let {
            lifecycle.addObserver(it)
        }
    }
}
