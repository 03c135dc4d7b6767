/*
 * A ConstraintLayout widget that shows a media client's playback state on play, pause and loading
 * controls, a progress bar, elapsed and total time labels and a reps label, and sends taps and
 * seeks back to that client. setClient stores the client and runs onConnected at once if the
 * client is already connected, and also registers it as a client listener. onConnected subscribes
 * to PlaybackData updates, which flow into applyState. The shared seeking flag is true while the
 * user drags the seek bar. While it is set, applyState leaves the bar and labels alone and no seek
 * calls are sent; one seek goes out on release.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.zenrivel.mobile.R
import com.zenrivel.mobile.media.PIMediaServiceClient
import com.zenrivel.mobile.media.PlaybackData
import com.zenrivel.mobile.media.PlaybackState

class MediaPlayerView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    private var mediaClient: PIMediaServiceClient? = null

    /**
     * Child views are looked up lazily on first access, after the layout has been inflated into
     * this view. Each one is null if the layout has no view with that id.
     */
    private val mediaPlayView: View? by lazy { findViewById<View?>(R.id.play_view) }

    private val mediaPauseView: View? by lazy { findViewById<View?>(R.id.pause_view) }

    private val mediaLoadingView: View? by lazy { findViewById<View?>(R.id.loading_view) }

    private val mediaProgressView: ProgressBar? by lazy { findViewById<ProgressBar?>(R.id.progress_view) }

    private val currentTimeView: TextView? by lazy { findViewById<TextView?>(R.id.current_time_view) }

    private val durationTimeView: TextView? by lazy {
        findViewById<TextView?>(R.id.remained_time_view)
    }

    private val forwardView: View? by lazy { findViewById<View?>(R.id.forward_view) }

    private val rewindView: View? by lazy { findViewById<View?>(R.id.rewind_view) }

    private val pqRepsView: TextView? by lazy { findViewById<TextView?>(R.id.pq_reps_view) }

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch of the seek bar listener.
     */
    private var seeking = false

    /**
     * Takes whole seconds and formats them as minutes and seconds, so 125 shows "02:05". Minutes
     * are not wrapped into hours, so 3700 shows "61:40".
     */
    fun setDuration(duration: Int) {
        durationTimeView?.text =
            String.format("%02d:%02d", duration / 60, duration % 60)
    }

    fun setProgress(progress: Int) {
        currentTimeView?.text =
            String.format("%02d:%02d", progress / 60, progress % 60)
    }

    private fun onConnected() {
        // The bar stays disabled until applyState receives a playing, loading or paused state.
        mediaProgressView?.isEnabled = false

        // Each update with data goes to applyState, and null updates are ignored.
        mediaClient?.observe(object : Observer<PlaybackData> {
            override fun onChanged(d: PlaybackData?) {
                if (d != null) {
                    applyState(d)
                }
            }
        })
        currentTimeView?.setText(String.format("%02d:%02d", 0, 0))
        mediaPlayView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                mediaClient?.play()
            }
        })

        mediaPauseView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                mediaClient?.pause()
            }
        })

        // The drag and seek handling is attached only when the progress view is a SeekBar. A plain
        // ProgressBar just displays the position.
        if (mediaProgressView is SeekBar) {
            (mediaProgressView as SeekBar?)?.setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Reads the bar's own progress and max so the labels follow the thumb during a
                    // drag. The labels are left unchanged while max is 0.
                    val currentProgress = mediaProgressView?.getProgress() ?: 0
                    val maxProgress = mediaProgressView?.getMax() ?: 0
                    if (maxProgress > 0) {
                        currentTimeView?.setText(
                            String.format(
                                "%02d:%02d",
                                currentProgress / 60,
                                currentProgress % 60
                            )
                        )
                        durationTimeView?.setText(
                            String.format(
                                "%02d:%02d",
                                maxProgress / 60,
                                maxProgress % 60
                            )
                        )
                    }

                    // The bar counts in seconds and seekTo receives milliseconds, so progress 90
                    // becomes 90000. Changes made by code and changes during a drag send no seek.
                    if (fromUser && !seeking) {
                        mediaClient?.seekTo(progress * 1000L)
                    }
                }

                // Clears the flag when the listener is created, so the first user change can seek.
                init {
                    seeking = false
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    seeking = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seeking = false
                    // The flag is cleared first so that this replayed change, marked as from the
                    // user, passes the guard and sends one seek to the release position.
                    onProgressChanged(seekBar, seekBar.progress, true)
                }
            })
        }

        forwardView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                mediaClient?.forward()
            }
        })

        rewindView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                mediaClient?.rewind()
            }
        })
    }

    private fun applyState(data: PlaybackData) {
        // Picks which of play, pause or loading is visible. The bar is enabled in every listed
        // state except INIT and ENDED, and any other state leaves these views as they are.
        when (data.uiState) {
            PlaybackState.INIT, PlaybackState.ENDED -> {
                mediaLoadingView?.setVisibility(GONE)
                mediaPauseView?.setVisibility(GONE)
                mediaPlayView?.setVisibility(VISIBLE)
                mediaProgressView?.isEnabled = false
            }

            PlaybackState.PLAYING_BUFFERING, PlaybackState.PLAYING -> {
                mediaLoadingView?.setVisibility(GONE)
                mediaPauseView?.setVisibility(VISIBLE)
                mediaPlayView?.setVisibility(GONE)
                mediaProgressView?.isEnabled = true
            }

            PlaybackState.LOADING -> {
                mediaLoadingView?.setVisibility(VISIBLE)
                mediaPauseView?.setVisibility(GONE)
                mediaPlayView?.setVisibility(GONE)
                mediaProgressView?.isEnabled = true
            }

            PlaybackState.PAUSE, PlaybackState.PAUSE_BUFFERING -> {
                mediaLoadingView?.setVisibility(GONE)
                mediaPauseView?.setVisibility(GONE)
                mediaPlayView?.setVisibility(VISIBLE)
                mediaProgressView?.isEnabled = true
            }

            else -> {}
        }

        // Converts milliseconds to whole seconds by truncation, so 61999 ms becomes 61 and shows
        // "01:01".
        val elapsed: Int = (data.progress / 1000).toInt()
        val duration: Int = (data.duration / 1000).toInt()
        val uiState: PlaybackState = data.uiState
        // While loading, buffering or dragging, the bar and labels keep their last values so they
        // do not jump or fight the user's thumb.
        if (uiState != PlaybackState.LOADING && uiState != PlaybackState.PLAYING_BUFFERING && uiState != PlaybackState.PAUSE_BUFFERING && !seeking) {
            mediaProgressView?.setMax(duration)
            mediaProgressView?.setProgress(elapsed)
            currentTimeView?.setText(String.format("%02d:%02d", elapsed / 60, elapsed % 60))
            durationTimeView?.setText(String.format("%02d:%02d", duration / 60, duration % 60))
        }

        pqRepsView?.setText(getContext().getString(R.string.pq_reps_format_string, data.pqReps))
        // INVISIBLE keeps the label's space in the layout. The label is shown only when both
        // pqReps and totalProgress are positive.
        pqRepsView?.setVisibility(
            if ((data.pqReps > 0 && data.totalProgress > 0)) VISIBLE
            else INVISIBLE
        )
    }

    fun setClient(client: PIMediaServiceClient) {
        // The click handlers read this field on every tap, so after clearClient they do nothing.
        mediaClient = client
        if (client.isConnected()) {
            onConnected()
        }
        // Registers onConnected as a listener on the client, which runs it again whenever the
        // client calls back.
        mediaClient?.addListener(this::onConnected)
    }

    fun clearClient() {
        // Removes the onConnected listener and then drops the client.
        mediaClient?.removeListener(this::onConnected)
        mediaClient = null
    }
}
