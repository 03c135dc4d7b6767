/*
 * Fades a target view in and out as the YouTube player changes state and when toggleFade is
 * called, and hides it after a delay while video plays. onStateChange records whether playback is
 * running and whether fading is allowed. It then shows the view, or arms or cancels the delayed
 * hide on the view's handler. fadeTo does nothing while playerReady is false or locked is set, so
 * the view stays as it is until the player reaches PLAYING, PAUSED or VIDEO_CUED.
 */
package app.youtube.overlay

import android.animation.Animator
import android.view.View
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackQuality
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackRate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener

class AutoFadeOverlay(val targetView: View) : YouTubePlayerListener {

    private var playing = false
    private var playerReady = false
    private var locked = false
    private var visible = true
    /**
     * The same Runnable instance is posted and removed, which is what lets removeCallbacks cancel
     * a pending hide.
     */
    private var hideRunnable: Runnable = Runnable { fadeTo(0.0f) }
    private var fadeDurationMs = 300L
    private var hideDelayMs = 3000L

    private fun fadeTo(alpha: Float) {
        // Returning early also leaves visible unchanged, so toggleFade keeps aiming the same way
        // until a fade actually runs.
        if (!playerReady || locked) return
        visible = alpha != 0.0f
        // A fade-in during playback schedules the next auto-hide, after 3000 ms by default. A
        // fade-out, or a fade-in while not playing, cancels any pending hide. The handler is null
        // while the view is detached, and then nothing is scheduled.
        if (alpha == 1.0f && playing) {
            targetView.handler?.postDelayed(hideRunnable, hideDelayMs)
        } else {
            targetView.handler?.removeCallbacks(hideRunnable)
        }
        targetView.animate()
            .alpha(alpha)
            .setDuration(fadeDurationMs)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                // Alpha 0 alone would leave the view in layout and taking touches, so it is set
                // GONE when the fade-out ends. The fade-in sets VISIBLE when it starts so the
                // rising alpha can be seen.
                override fun onAnimationEnd(animation: Animator) {
                    if (alpha == 0.0f) {
                        val rootView = targetView
                        rootView.visibility = View.GONE
                    }
                }

                override fun onAnimationStart(animation: Animator) {
                    if (alpha == 1.0f) {
                        targetView.visibility = View.VISIBLE
                    }
                }
            })
            .start()
    }

    private fun updatePlaybackState(state: PlayerState) {
        when (state) {
            PlayerState.ENDED -> playing = false
            PlayerState.PAUSED -> playing = false
            PlayerState.PLAYING -> playing = true
            else -> {}
        }
    }

    fun toggleFade() {
        fadeTo(if (visible) { 0.0f } else { 1.0f })
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, value: Float) {}

    override fun onPlaybackRateChange(
        youTubePlayer: YouTubePlayer,
        playbackRate: PlaybackRate
    ) {
    }

    override fun onReady(youTubePlayer: YouTubePlayer) {}

    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {}

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
        updatePlaybackState(state)
        when (state) {
            // fadeTo runs while playerReady still holds its earlier value, so the view is shown
            // only if the player had been ready; fading is then disabled.
            PlayerState.BUFFERING, PlayerState.UNSTARTED -> {
                fadeTo(1.0f)
                playerReady = false
                return
            }
            PlayerState.UNKNOWN -> {
                fadeTo(1.0f)
                return
            }
            PlayerState.ENDED -> {
                fadeTo(1.0f)
                return
            }
            // These states enable fading. Only PLAYING arms the auto-hide; PAUSED and VIDEO_CUED
            // cancel it, so the view stays until toggled.
            PlayerState.PLAYING, PlayerState.PAUSED, PlayerState.VIDEO_CUED -> {
                playerReady = true
                if (state == PlayerState.PLAYING) {
                    targetView.handler?.postDelayed(hideRunnable, hideDelayMs)
                } else {
                    targetView.handler?.removeCallbacks(hideRunnable)
                }
            }
            else -> {}
        }
    }

    override fun onApiChange(youTubePlayer: YouTubePlayer) {}

    override fun onVideoDuration(youTubePlayer: YouTubePlayer, value: Float) {}

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerError) {}

    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, value: Float) {}

    override fun onPlaybackQualityChange(youTubePlayer: YouTubePlayer, playbackQuality: PlaybackQuality) {}
}
