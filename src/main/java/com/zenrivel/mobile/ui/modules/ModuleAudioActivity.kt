/*
 * Plays one module component as audio and lets the user submit it as done. Component data arrive
 * through the view model's dataStoreLive, and the first finished load with a result builds a
 * PIMediaServiceClient for the component's link, connects it and hands it to the player view,
 * while PlaybackObserver follows playback. Submitting goes through cacheStoreLive, and its result
 * closes the screen. The submit button appears only for an uncompleted component, either while
 * nothing is pending or once playback has ended. The media client is disconnected on every destroy
 * but released only when the activity is finishing.
 */
package com.zenrivel.mobile.ui.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.media.PIMediaDescriptor
import com.zenrivel.mobile.media.PIMediaServiceClient
import com.zenrivel.mobile.media.PlaybackData
import com.zenrivel.mobile.media.PlaybackState
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.getData
import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getDurationSeconds
import com.zenrivel.mobile.repository.id
import com.zenrivel.mobile.repository.link
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.isCompleted
import com.zenrivel.mobile.ui.binding.bindError
import com.zenrivel.mobile.ui.binding.setVisibleIfHasData
import com.zenrivel.mobile.ui.binding.setVisibleIfLoading
import com.zenrivel.mobile.ui.widget.MediaPlayerView
import com.zenrivel.mobile.ui.widget.PIErrorView
import com.zenrivel.mobile.util.toDayString
import java.util.Calendar

class ModuleAudioActivity : ModuleBaseActivity() {

    private val playerView by lazy { findViewById<MediaPlayerView>(R.id.audio_container) }
    private val loadingView by lazy { findViewById<View?>(R.id.loading_view) }
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val descriptionView by lazy { findViewById<AppCompatTextView>(R.id.description) }
    private val submitView by lazy { findViewById<AppCompatTextView>(R.id.submit) }
    private val errorView by lazy { findViewById<PIErrorView>(R.id.error_view) }
    private val submitProgressView by lazy { findViewById<View>(R.id.submitProgressView) }

    /**
     * One observer instance receives every playback update from the client created below.
     */
    private val playbackObserver = PlaybackObserver()
    /**
     * Null until the first data result arrives; it is created at most once for each activity
     * instance.
     */
    private var mediaController: PIMediaServiceClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_module_audio)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.module_audio_background)

        viewModel.dataStoreLive.observe(this, Observer<PIResponse<out JsonObject>>{
            setVisibleIfHasData(playerView, it)
            bindError(errorView, it)
            setVisibleIfLoading(loadingView, it)

            if(!it.isLoading) {
                // Prevents a second client when data are emitted again, for example after a retry.
                if(mediaController == null) {
                    // Stays null when the finished load has no result, so a later emission can
                    // still create the client; a component without an id throws instead.
                    mediaController = it.result?.let { component ->
                        PIMediaServiceClient(
                            this@ModuleAudioActivity,
                            this@ModuleAudioActivity,
                            PIMediaDescriptor(
                                mediaId = component.id ?:
                                    throw RuntimeException("No ID provided"),
                                date = Calendar.getInstance().toDayString(),
                                type = 7,
                                uri = Uri.parse(component.getData().link),
                                header = step.getTitle() ?: "",
                                title = component.getTitle() ?: "",
                                duration = component.getData().getDurationSeconds() ?: 0,
                                intent = Intent(this@ModuleAudioActivity, ModuleAudioActivity::class.java)
                            )
                        ).apply {
                            connect()
                        }.also { client ->
                            playerView?.setDuration(component.getData().getDurationSeconds() ?: 0)
                            playerView?.setClient(client)
                            client.observe(playbackObserver)
                        }
                    }
                }
                // Set on every finished load, whether or not a client was just created.
                descriptionView?.text = it.result.getDescription()
            }
        })

        viewModel.cacheStoreLive.observe(this, Observer<PIResponse<out JsonObject>> {
            submitProgressView?.isVisible = it.isLoading
            // Shown only for an uncompleted component when no submit is running and none has
            // returned a result; a completed component keeps it hidden in every case.
            submitView?.isVisible = !component.isCompleted() && !it.isLoading && it.result == null
            // Any submit result ends the screen.
            if(it.result != null) {
                finish()
            }
        })
        toolbar?.run {
            inflateMenu(R.menu.close)
            setOnMenuItemClickListener {
                // Returning false leaves menu items other than close unhandled.
                when(it?.itemId) {
                    R.id.close -> {
                        finish()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        }

        submitView?.setOnClickListener {
            submitProgress()
        }

        errorView?.setRetryCallback {
            loadProgress()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The client is released only when the activity is finishing, not when it is recreated;
        // the disconnect below runs in both cases.
        if(isFinishing) {
            mediaController?.release()
        }
        mediaController?.disconnect()
    }

    /**
     * Remembers whether playback ever moved past its initial state, so the submit button can be
     * offered once the audio ends.
     */
    inner class PlaybackObserver : Observer<PlaybackData> {

        private var wasPlaying: Boolean = false
        private var state = PlaybackState.INIT

        override fun onChanged(playbackData: PlaybackData?) {
            // Any of these five states counts as having played; a null update reaches else and
            // changes only the stored state.
            when(playbackData?.uiState) {
                PlaybackState.LOADING,
                PlaybackState.PAUSE,
                PlaybackState.PAUSE_BUFFERING,
                PlaybackState.PLAYING_BUFFERING,
                PlaybackState.PLAYING -> {
                    wasPlaying = true
                }
                PlaybackState.ENDED -> {
                    // ENDED shows submit only if one of the states above was seen and the
                    // component is not completed yet, so an ENDED that arrives first leaves it
                    // hidden.
                    if (wasPlaying && !component.isCompleted()) {
                        submitView?.isVisible = true
                    }
                }
                else -> {}
            }
            // Keeps the latest state, or INIT when the update or its state is null.
            state = playbackData?.uiState ?: PlaybackState.INIT
        }
    }
}
