/*
 * Shows one media card, either a daily-focus lesson or a timed coach challenge, and lets the user
 * play its media and submit it. create() packs the card's type, date, day id, optional initial
 * JSON and position into arguments, which the properties read back. onAttach must run before
 * onCreate, because onCreate uses the loaded preferences and settings to compute the challenge
 * window. onViewCreated styles the card, subscribes to view-model updates and a ticker, and sends
 * every item through bindObject. bindObject builds the media client once per view, sets the
 * `completed` flag the ticker reads, and wires the submit button; onDestroyView tears the client
 * down.
 */
package com.zenrivel.mobile.ui.mediacard

import com.zenrivel.mobile.repository.getDurationSeconds
import com.zenrivel.mobile.repository.getMediaUrl
import com.zenrivel.mobile.repository.isCompleted
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.media.PIMediaDescriptor
import com.zenrivel.mobile.media.PIMediaServiceClient
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.errors.CatchUpDialogFragment
import com.zenrivel.mobile.ui.main.showCoachChallengeIntent
import com.zenrivel.mobile.ui.main.showDailyFocusIntent
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
import com.zenrivel.mobile.ui.viewmodel.DayViewModel
import com.zenrivel.mobile.ui.widget.CardHeaderView
import com.zenrivel.mobile.ui.widget.MediaPlayerView
import com.zenrivel.mobile.util.parseTime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val EXTRA_TYPE = "extra_type"
private const val EXTRA_DATE = "extra_date"
private const val EXTRA_DAY_ID = "extra_day_id"
private const val EXTRA_INITIAL_OBJECT = "extra_initial_object"
private const val EXTRA_POSITION = "extra_position"

private const val TYPE_LESSON = 1
private const val TYPE_CHALLENGE = 2

class MediaCardFragment : UIFragment() {

    companion object {
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fun create(type: Int, date: String, dayId: String, initialObject: JsonObject? = null, position: Int = 0): MediaCardFragment {
            return MediaCardFragment().apply {
                arguments = Bundle().apply {
                    putInt(EXTRA_TYPE, type)
                    putString(EXTRA_DATE, date)
                    putString(EXTRA_DAY_ID, dayId)
                    putString(EXTRA_INITIAL_OBJECT, initialObject?.toString())
                    putInt(EXTRA_POSITION, position)
                }
            }
        }
    }

    /**
     * Parsed once on first access; stays null when no initial object was passed, because create()
     * then stores a null string.
     */
    private val initialObject: JsonObject? by lazy {
        arguments?.getString(EXTRA_INITIAL_OBJECT)?.let { GsonBuilder().create().fromJson(it, JsonObject::class.java) }
    }

    private val date: String
        get() = arguments?.getString(EXTRA_DATE) ?: throw RuntimeException()
    private val dayId: String
        get() = arguments?.getString(EXTRA_DAY_ID) ?: throw RuntimeException()
    private val position: Int
        get() = arguments?.getInt(EXTRA_POSITION, 0) ?: 0
    private val type: Int
        get() = arguments?.getInt(EXTRA_TYPE) ?: TYPE_LESSON

    private lateinit var user: UserPreferences
    private lateinit var appSettings: AppSettings

    private val headerView by ViewHolder<CardHeaderView>(R.id.header)
    private val titleView by ViewHolder<TextView>(R.id.title)
    private val mediaControlsView by ViewHolder<View>(R.id.media_controls)
    private val submitButton by ViewHolder<View>(R.id.submit)
    private val mediaLayout by ViewHolder<MediaPlayerView>(R.id.media_layout)
    private var mediaClient: PIMediaServiceClient? = null
    private val timerView by ViewHolder<TextView>(R.id.timer)

    private val viewModel: DayViewModel?
        get() = activity?.let { ViewModelProviders.of(it, ViewModelProviders.of(it).get(DashboardViewModel2::class.java)).get(DayViewModel::class.java) }

    @Override
    override fun onAttach(context: Context) {
        super.onAttach(context)
        user = UserPreferences(context)
        appSettings = AppSettings.getInstance(context)
    }

    private var windowStart = 0L
    private var windowEnd = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each position gets its own consecutive window after the day's challenge time
        val dayStart = dateFormat.parse(date).time + user.challengeTime.parseTime()
        // Example: with a 30-minute TTL and position 2, windowStart is dayStart + 3,600,000 ms,
        // and windowEnd (below) is 1,800,000 ms later.
        windowStart = dayStart + position * appSettings.challengeTtlMinutes * 60_000L
        windowEnd = windowStart + appSettings.challengeTtlMinutes * 60_000L
    }

    @Override
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media_card, container, false)
    }

    @Override
    override fun onStart() {
        super.onStart()
        // Reconnects a client kept from an earlier start; on the first start it is still null and
        // the connection happens in bindObject.
        mediaClient?.connect()
    }

    @Override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        headerView?.apply {
            if (type != TYPE_CHALLENGE) {
                setHeaderText(
                    getString(R.string.daily_focus),
                    ContextCompat.getColor(context, R.color.orange_color)
                )
            } else {
                setHeaderText(
                    getString(R.string.coach_challenge),
                    ContextCompat.getColor(context, R.color.coach_challenge_color)
                )
            }
        }
        mediaLayout?.setProgress(0)
        mediaLayout?.apply {
            setBackgroundColor(
                if (type != TYPE_CHALLENGE) {
                    ContextCompat.getColor(context, R.color.orange_color)
                } else {
                    ContextCompat.getColor(context, R.color.coach_challenge_color)
                }
            )
        }
        viewModel?.let { viewModel ->
            val observer = Observer<JsonObject> { if (it != null) bindObject(it) }
            if (type != TYPE_CHALLENGE) {
                viewModel.observeDayUpdates(date, dayId, viewLifecycleOwner, observer)
            } else {
                viewModel.observeSchedule(date, dayId, position, viewLifecycleOwner, observer)
            }
        }

        // Controls stay hidden until bindObject decides from the item's lock and completion state.
        mediaControlsView?.visibility = View.INVISIBLE
        // Binding the passed object right away fills the card before live data arrives;
        // bindObject's null check on mediaClient keeps the later live binding from creating a
        // second client.
        initialObject?.also {
            bindObject(it)
        }
        viewModel?.getTicker()?.observe(viewLifecycleOwner, Observer { time ->
            if (completed == false) {
                if (type == TYPE_CHALLENGE) {
                    when {
                        time < windowStart -> {
                            headerView?.showLocked()
                            mediaLayout?.visibility = View.GONE
                            // Shows the time left until the window opens, formatted from a Date
                            // built on that millisecond difference.
                            timerView?.text = CardHeaderView.getTimeFormat().format(Date().apply { setTime(windowStart - time) })
                        }
                        // Only reached when time >= windowStart, so in practice this shows expired
                        // once time is past windowEnd.
                        windowStart > time || windowEnd < time -> {
                            headerView?.showExpired()
                            mediaLayout?.visibility = View.VISIBLE
                        }
                        else -> {
                            // Inside the window, the header counts down to windowEnd.
                            headerView?.setRemaining(windowEnd - time)
                            mediaLayout?.visibility = View.VISIBLE
                        }
                    }
                }
            }
        })
    }

    @Override
    override fun onDestroyView() {
        super.onDestroyView()
        // The client is detached and dropped so that a recreated view builds a fresh one tied to
        // its new viewLifecycleOwner.
        mediaLayout?.clearClient()
        mediaClient?.disconnect()
        mediaClient = null
    }

    private var completed: Boolean? = null
    private fun bindObject(item: JsonObject) {
        // The client is built only once per view; later binds only refresh text, visibility and
        // the click listener.
        if (mediaClient == null) {
            val linkedMessage = PostUtils.getLinkedMessage(item)
            if (linkedMessage != null) {
                val mediaUrl = linkedMessage.getMediaUrl()
                if (mediaUrl != null) {
                    // Nothing is built if the fragment is detached, but connect and setClient
                    // below are still reached and skip a null client.
                    activity?.let { hostActivity ->
                        mediaClient = PIMediaServiceClient(hostActivity, viewLifecycleOwner, PIMediaDescriptor(
                            PostUtils.getId(item) ?: throw RuntimeException(),
                            date,
                            if (type == TYPE_CHALLENGE) 2 else 1,
                            Uri.parse(mediaUrl),
                            getString(
                                if (type == TYPE_CHALLENGE) R.string.coach_challenge
                                else R.string.daily_focus
                            ),
                            PostUtils.getMessageText(item) ?: "",
                            PostUtils.getLinkedMessage(item)?.let { it.getDurationSeconds() } ?: 0,
                            if (type != TYPE_LESSON) hostActivity.showCoachChallengeIntent(date, this@MediaCardFragment.position)
                            else hostActivity.showDailyFocusIntent(date)
                        ))
                    }
                    mediaClient?.connect()
                    mediaClient?.let { client: PIMediaServiceClient -> mediaLayout?.setClient(client) }
                    // Duration falls back to 0 when the linked message is missing.
                    mediaLayout?.setDuration(PostUtils.getLinkedMessage(item)?.let { it.getDurationSeconds() } ?: 0)
                }
            }
        }

        titleView?.text = PostUtils.getMessageText(item)

        completed = item.isCompleted()

        // Locked and not completed means the controls are hidden; the submit button below is shown
        // in exactly that case and hidden in every other.
        mediaControlsView?.visibility = if (PostUtils.isLocked(item) && !item.isCompleted()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        submitButton?.visibility = if (PostUtils.isLocked(item) && !item.isCompleted()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // The header is not reset when an item is not completed, so a completed state stays shown.
        if (item.isCompleted()) {
            headerView?.showCompleted()
        }

        // The listener is replaced on every bind, so it always reads the latest item.
        submitButton?.setOnClickListener {
            if (type == TYPE_CHALLENGE) {
                // The target only counts while the challenge window is open
                val inWindow = System.currentTimeMillis() in windowStart..windowEnd
                val target = if (inWindow) PostUtils.getTargetReps(item) ?: 0 else 0
                viewModel?.updateEntry(
                    PostUtils.getId(item) ?: throw RuntimeException(),
                    date,
                    PostUtils.getRepsDone(item) ?: 0,
                    target
                )
                // The catch-up dialog appears only after the window has closed. The tag lookup
                // keeps repeated taps from stacking copies of it.
                if (System.currentTimeMillis() > windowEnd &&
                    childFragmentManager.findFragmentByTag("great_job_tag") == null
                ) {
                    CatchUpDialogFragment().show(childFragmentManager, "great_job_tag")
                }
            } else if (type == TYPE_LESSON) {
                // Lessons ignore the window and always submit the item's full target, or 0 when it
                // has none. A type that is neither constant does nothing on submit.
                viewModel?.saveEntry(
                    PostUtils.getId(item) ?: throw RuntimeException(),
                    date,
                    PostUtils.getRepsDone(item) ?: 0,
                    PostUtils.getTargetReps(item) ?: 0
                )
            }
        }
    }
}
