package com.zenrivel.mobile.ui.audio

import com.zenrivel.mobile.repository.getSubtitle
import com.zenrivel.mobile.repository.getTitle
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.media.PIGymDescriptor
import com.zenrivel.mobile.media.PIMediaDescriptor
import com.zenrivel.mobile.media.PIMediaServiceClient
import com.zenrivel.mobile.media.PlaybackData
import com.zenrivel.mobile.media.PlaybackState
import com.zenrivel.mobile.media.PIToolDescriptor
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.viewmodel.FavoriteViewModel
import com.zenrivel.mobile.ui.widget.MediaPlayerView
import com.zenrivel.mobile.util.formatDay
import com.zenrivel.mobile.util.toDayString
import com.zenrivel.mobile.util.toJsonObjects
import com.zenrivel.mobile.workers.PIWorkManager
import java.util.Calendar

class AudioActivity: ViewModelActivity<FavoriteViewModel>() {

    /**
     * Parsed once on first access. A missing "extra_item" extra throws, so the activity cannot run
     * without one.
     */
    private val item: JsonObject by lazy {
        intent.getStringExtra("extra_item")?.let { PostUtils.gson.fromJson(it, JsonObject::class.java) }
            ?: throw RuntimeException("Item expected")
    }

    private val mode by lazy { intent?.getStringExtra("mode") }

    private val caughtUpDay by lazy { intent?.getStringExtra("extra_caught_up_day") }

    private var player: PIMediaServiceClient? = null
    private val playerListener = PlayerStateObserver()

    /**
     * Looked up on every access. Null when the current layout has no view with this id.
     */
    private val playerView: MediaPlayerView?
        get() = findViewById(R.id.audio_container)

    private val favoriteButton: TextView?
        get() = findViewById(R.id.add_remove_favorites)

    private val toolbar: Toolbar?
        get() = findViewById(R.id.toolbar)

    /**
     * Returns null when the item has no gym entry. A missing id or link throws instead. The
     * descriptor gets a copy of the launching intent, so later changes to this activity's intent
     * do not reach it.
     */
    private fun createGymPlayer(): PIMediaServiceClient? {
        var player: PIMediaServiceClient? = null
        PostUtils.gymOf(item)?.let { gym ->
            val id = PostUtils.getId(item) ?: throw RuntimeException("id expected")
            val today = Calendar.getInstance().toDayString()
            val link = PostUtils.linkOf(gym) ?: throw RuntimeException("link expected")
            val uri = Uri.parse(link)
            val type = getString(R.string.gym)
            val title = item.getTitle() + " " + intent.getStringExtra("extra_header")
            val duration = PostUtils.getDuration(gym) ?: 0
            player = PIMediaServiceClient(this, this,
                PIMediaDescriptor(
                    id, today, 4, uri, type, title, duration, Intent(intent),
                    PIGymDescriptor(PostUtils.repsPerMinuteOf(gym) ?: 0), null)).also { it.connect() }
            // Shows the gym's duration, or 0 when it has none.
            playerView?.setDuration(PostUtils.getDuration(gym) ?: 0)
        }
        return player
    }

    /**
     * Returns null when the item has no audio entry. Unlike gym mode, a missing "extra_header"
     * throws here because it becomes the media type.
     */
    private fun createToolDescriptionPlayer(): PIMediaServiceClient? {
        var player: PIMediaServiceClient? = null
        PostUtils.audioOf(item)?.let { audio ->
            val id = PostUtils.getId(item) ?: throw RuntimeException("id expected")
            val today = Calendar.getInstance().toDayString()
            val link = PostUtils.linkOf(audio) ?: throw RuntimeException("link expected")
            val uri = Uri.parse(link)
            val type = intent.getStringExtra("extra_header") ?: throw RuntimeException("header expected")
            val title = item.getTitle().toString()
            val duration = PostUtils.getDuration(audio) ?: 0
            player = PIMediaServiceClient(
                this, this,
                PIMediaDescriptor(
                    id, today, 6, uri, type, title, duration, Intent(intent)))
                .also { it.connect() }
            playerView?.setDuration(PostUtils.getDuration(audio) ?: 0)
        }
        return player
    }

    /**
     * Reps, power points and cool-down come from the item itself, not from the tool entry. Each
     * defaults to 0 when absent.
     */
    private fun createToolPlayer(): PIMediaServiceClient? {
        var player: PIMediaServiceClient? = null
        PostUtils.toolOf(item)?.let { tool ->
            val id = PostUtils.getId(item) ?: throw RuntimeException("id expected")
            val today = Calendar.getInstance().toDayString()
            val link = PostUtils.linkOf(tool) ?: throw RuntimeException("link expected")
            val uri = Uri.parse(link)
            val type = intent.getStringExtra("extra_header") ?: throw RuntimeException("header expected")
            val title = item.getTitle().toString()
            val duration = PostUtils.getDuration(tool) ?: 0

            player = PIMediaServiceClient(
                this, this, PIMediaDescriptor(
                    id, today, 5, uri, type, title, duration, Intent(intent),
                    null,
                    PIToolDescriptor(
                        pqReps = PostUtils.pqRepsOf(item) ?: 0,
                        powerPoints = PostUtils.powerPointsOf(item) ?: 0, coolDownS = PostUtils.coolDownOf(item) ?: 0)
                )
            ).also { it.connect() }
            playerView?.setDuration(PostUtils.getDuration(tool) ?: 0)
        }
        return player
    }

    /**
     * 458 is the request code passed to showCongratulations. When that screen returns, this screen
     * closes too.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // back from the congratulations screen
        if (requestCode == 458) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // "tool" and "tool_description" share one layout. Every other mode, including null, falls
        // back to the plain audio layout.
        val layoutId = when(mode) {
            "tool" -> R.layout.activity_audio_tool
            "tool_description" -> R.layout.activity_audio_tool
            else -> R.layout.activity_audio
        }

        setContentView(layoutId)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // "extra_color" holds a color resource id, not a color value. It is resolved through
        // ContextCompat, with the 5-minute gym color as the default.
        window.statusBarColor = ContextCompat.getColor(this, intent.getIntExtra("extra_color", R.color.color_gym_5min))

        playerView?.setBackgroundColor(ContextCompat.getColor(this, intent.getIntExtra("extra_color", R.color.color_gym_5min)))
        findViewById<ImageView>(R.id.background)
            ?.setImageResource(intent.getIntExtra("extra_drawable", R.drawable.ic_sitting_audio_background))

        // Any mode other than these three leaves no player. Every later player call is then
        // skipped by the null checks.
        player = when (mode) {
            "gym" -> createGymPlayer()
            "tool_description" -> createToolDescriptionPlayer()
            "tool" -> createToolPlayer()
            else -> null
        }

        player?.let {
            playerView?.setClient(it)
        }

        // Registered after the view has its client. The same observer then drives both the
        // congratulations screen and the progress saved in onDestroy.
        player?.observe(playerListener)

        toolbar?.apply {
            inflateMenu(R.menu.close)
            setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    return if (item?.itemId == R.id.close) {
                        finish()
                        true
                    } else {
                        false
                    }
                }
            })
            title = when (mode) {
                "gym" ->
                    item.getTitle() + " " + intent.getStringExtra("extra_header")
                else -> item.getTitle().toString()
            }
        }

        // Favorites are only wired up in gym mode.
        if (mode == "gym") {
            viewModel.initialize(this)
            viewModel.favoriteStore.observe(this, object : Observer<JsonArray> {
                override fun onChanged(t: JsonArray?) {
                    // Selected when the stored array holds an entry with this item's id. A null
                    // array counts as not selected.
                    val selected = t?.toJsonObjects()?.find {
                        PostUtils.getId(it) == PostUtils.getId(item)
                    } != null

                    favoriteButton?.isSelected = selected

                    favoriteButton?.setText(
                        when (selected) {
                            true -> R.string.remove_from_favorites
                            false -> R.string.add_to_favorites
                        }
                    )

                    // Rebound on every change, so the click handler always sees the latest
                    // favorites array t.
                    favoriteButton?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            PostUtils.getId(item)?.let { id ->
                                v?.let {
                                    if (it.isSelected) {
                                        viewModel.removeFavorite(id)
                                    } else {
                                        // three favorites already saved: show the favorites dialog instead
                                        if (t?.size() == 3) {
                                            supportFragmentManager.let { fm ->
                                                if (fm.findFragmentByTag("favorite_items") == null) {
                                                    // The header is stored on the item before it is
                                                    // handed to the dialog.
                                                    PostUtils.setHeader(item, intent.getStringExtra("extra_header"))
                                                    newInstance(item, t!!)
                                                        .show(fm, "favorite_items")
                                                }
                                            }
                                        } else {
                                            viewModel.addFavorite(id)
                                        }
                                    }
                                }
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * Progress is saved only when the activity is really finishing, not on a configuration change.
     * It also needs gym mode, a state that was still active, and a position above 0.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            if (mode == "gym") {

                when (playerListener.state) {
                    PlaybackState.PAUSE, PlaybackState.PLAYING,
                    PlaybackState.PLAYING_BUFFERING, PlaybackState.PAUSE_BUFFERING -> {
                        if (playerListener.position > 0) {
                            PIWorkManager.enqueuePQLogWork(
                                playerListener.position, "gym_item",
                                PostUtils.getId(item), System.currentTimeMillis().formatDay())
                        }
                    }
                    else -> { }
                }
            }
            // Released only when finishing. Disconnect below runs on every destroy, and onStart
            // connects again.
            player?.release()
        }
        player?.disconnect()
    }

    override fun onStart() {
        super.onStart()
        player?.connect()
    }

    /**
     * ViewModelProviders returns the same instance for this activity on every call. This keeps the
     * initialize and observe calls on one view model.
     */
    override val viewModel: FavoriteViewModel get() = ViewModelProviders.of(this).get(FavoriteViewModel::class.java)

    /**
     * Tracks the last playback data so onDestroy can read position and state after playback stops.
     */
    inner class PlayerStateObserver: Observer<PlaybackData?> {
        // Set by any active or loading state. ENDED then opens the congratulations screen only if
        // playback ran while this observer was attached.
        private var wasPlaying = false
        var position = 0
            private set
        var state = PlaybackState.INIT
            private set

        override fun onChanged(t: PlaybackData?) {
            when (t?.uiState) {
                PlaybackState.PLAYING, PlaybackState.LOADING,
                PlaybackState.PAUSE, PlaybackState.PAUSE_BUFFERING,
                PlaybackState.PLAYING_BUFFERING -> wasPlaying = true
                PlaybackState.ENDED -> {
                    if (wasPlaying) {
                        // "tool_description" mode ends without a congratulations screen.
                        when(mode) {
                            "gym" -> {
                                // Gym mode takes its reps from the playback data and sends no
                                // power points or cool-down.
                                showCongratulations(
                                    "gym", intent.getIntExtra("extra_color", R.color.color_gym_5min),
                                    intent.getIntExtra("extra_drawable", R.drawable.ic_sitting_audio_background),
                                    id = PostUtils.getId(item) ?: throw RuntimeException(),
                                    powerPoints = 0,
                                    powerTarget = null,
                                    pqReps = t!!.pqReps,
                                    coolDownSeconds = 0,
                                    caughtUpDay = null,
                                    requestCode = 458)
                            }
                            "tool" -> {
                                showCongratulations(
                                    "tool", intent.getIntExtra("extra_color", R.color.color_gym_5min),
                                    intent.getIntExtra("extra_drawable", R.drawable.ic_sitting_audio_background),
                                    id = PostUtils.getId(item) ?: throw RuntimeException("id expected"),
                                    powerPoints = PostUtils.powerPointsOf(item) ?: 0,
                                    powerTarget = item.getSubtitle(),
                                    pqReps = PostUtils.pqRepsOf(item) ?: 0,
                                    coolDownSeconds = PostUtils.coolDownOf(item) ?: 0,
                                    caughtUpDay = caughtUpDay,
                                    requestCode = 458)
                            }
                        }
                    }
                }
                else -> {}
            }

            // Updated after the when, so the ENDED data is recorded too. Null data resets position
            // to 0 and state to INIT.
            position = t?.pqReps ?: 0
            state = t?.uiState ?: PlaybackState.INIT
        }

    }
}
