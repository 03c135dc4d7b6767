/*
 * Hosts four tabs (daily focus, gym, community, modules) as tagged fragments in separate
 * containers, and shows one at a time from MainViewModel's tab state. Launch and new intents pass
 * through handleIntent, which picks a tab and, for focus actions, a day and action on
 * DayViewModel. Challenge updates show a gym tooltip that fades in; any touch on the main layout
 * or a switch to the gym tab fades it out, and the fade's end clears the challenge in
 * MainViewModel. MainViewModel.initialize runs before the layout is set and before any observer is
 * registered, and intent routing runs last in onCreate.
 */
package com.zenrivel.mobile.ui.main

import com.zenrivel.mobile.repository.getChatUsername
import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.media.PIMediaService
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.audio.startAudioActivity
import com.zenrivel.mobile.ui.binding.gymColorRes
import com.zenrivel.mobile.ui.binding.moodBackgroundRes
import com.zenrivel.mobile.ui.binding.showDialog
import com.zenrivel.mobile.ui.community.CommunityActivity2
import com.zenrivel.mobile.ui.community.CommunityFragment
import com.zenrivel.mobile.ui.community.chat.ChatLauncher
import com.zenrivel.mobile.ui.day.DayFragment
import com.zenrivel.mobile.ui.errors.VersionNotSupportedDialogFragment
import com.zenrivel.mobile.ui.gym.GymFragment
import com.zenrivel.mobile.ui.gym.startManualGym
import com.zenrivel.mobile.ui.goal.editGoal
import com.zenrivel.mobile.ui.level.startLevelUp
import com.zenrivel.mobile.ui.modules.ModulesFragment
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import com.zenrivel.mobile.ui.viewmodel.DayViewModel
import com.zenrivel.mobile.ui.viewmodel.MainState
import com.zenrivel.mobile.ui.viewmodel.MainViewModel
import com.zenrivel.mobile.ui.viewmodel.RegistrationAction
import com.zenrivel.mobile.ui.viewmodel.ScreenState
import com.zenrivel.mobile.ui.welcome.WelcomeActivity
import com.zenrivel.mobile.ui.widget.FavoriteGymSetView
import com.zenrivel.mobile.ui.widget.InterceptableConstraintLayout
import kotlin.math.roundToInt

class MainActivity : CommunityActivity2() {

    /**
     * Lazy and cached: the first read must come after setContentView, or the null from
     * findViewById would be kept for good.
     */
    private val tooltipView by lazy { findViewById<View>(R.id.gym_tooltip) }
    /**
     * True from the start of a fade-out until its end listener runs; fadeOutTooltip checks it.
     */
    private var tooltipFading = false
    private val gymIndicatorView by lazy { findViewById<View>(R.id.gym_indicator) }

    private val unreadCountTextView by lazy { findViewById<TextView>(R.id.total_unread_count) }
    private val favoriteGymSetView by lazy { findViewById<FavoriteGymSetView>(R.id.favorite_gym_items) }

    /**
     * Created in onCreate, so every read goes through a safe call.
     */
    private var permissionHelper: UserPreferences? = null

    /**
     * Looks the provider up on each read, but it gets the single activity-scoped instance, so
     * every caller shares one MainViewModel.
     */
    private val mainViewModel: MainViewModel
        get() = ViewModelProviders.of(this).get(MainViewModel::class.java)

    /**
     * MainViewModel serves as the factory; it is only used the first time DayViewModel is created
     * for this activity.
     */
    private val focusViewModel: DayViewModel
        get() = ViewModelProviders.of(this, mainViewModel).get(DayViewModel::class.java)

    // Parses the JSON carried in the "pi_payload" extra
    private object PayloadExtractor: (Intent) -> JsonObject? {
        override fun invoke(getPayload: Intent): JsonObject? {
            return getPayload.getStringExtra("pi_payload")?.
            let { PostUtils.gson.fromJson(it, JsonObject::class.java) }
        }
    }

    // The day comes from the "extra_day" extra, or else from the payload
    private object DayExtractor: (Intent) -> String? {
        override fun invoke(getDay: Intent): String? {
            // An explicit "extra_day" wins even when a payload is also present.
            return getDay.getStringExtra("extra_day") ?:
            PayloadExtractor(getDay)?.let(PostUtils::dayId)
        }
    }

    // Day and challenge index; the index falls back to 0 when missing
    private object DayIndexExtractor: (Intent) -> Pair<String, Int>? {
        /**
         * Example: "extra_day" = "d1" with no "extra_index" gives ("d1", 0); no "extra_day" and a
         * payload with a day but no index gives (day, 0); neither gives null.
         */
        override fun invoke(getDayAndIndex: Intent): Pair<String, Int>? = getDayAndIndex.getStringExtra("extra_day")
            ?.let { Pair(it, getDayAndIndex.getIntExtra("extra_index", 0)) }
            ?: PayloadExtractor(getDayAndIndex)?.let { payload ->
                PostUtils.dayId(payload)?.let { Pair(it, PostUtils.dayIndex(payload) ?: 0) } }
    }

    /**
     * Runs for the launch intent from onCreate and for later intents from onNewIntent; null
     * intents and unknown actions change nothing.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            "show_gym" -> showGymTab()
            // The community tab is selected in every case, even when the payload yields no channel
            // id.
            OPEN_CHAT -> {
                val payload = PayloadExtractor(intent)
                val dayId = PostUtils.chatChannelId(payload)
                val userId = payload.getChatUsername()
                if (dayId != null && userId != null) {
                    // Both intents go out together, so the user chat sits on top of the channel
                    // chat and Back returns to the channel.
                    startActivities(arrayOf(
                            ChatLauncher.buildChatIntent(this@MainActivity, dayId),
                            ChatLauncher.buildUserChatIntent(this@MainActivity, dayId, userId))
                    )
                } else if (dayId != null) {
                    ChatLauncher.showChat(this@MainActivity, dayId)
                }
                mainViewModel.showCommunity()
            }
            // Only switches to the focus tab and selects the day; OPEN_DAILY_FOCUS does the same
            // and then also dispatches SHOW_DAILY_FOCUS.
            OPEN_REFLECTION -> {
                mainViewModel.showDailyFocus()
                DayExtractor(intent)?.let { focusViewModel.selectDay(it) }
            }
            OPEN_DAILY_FOCUS -> {
                mainViewModel.showDailyFocus()
                DayExtractor(intent)?.let { focusViewModel.selectDay(it) }
                focusViewModel.dispatchAction(DailyFocusState.Action.SHOW_DAILY_FOCUS)
            }
            // Index 0, 1 and 2 map to the first, second and third coach challenge; any other
            // index, such as 5 or -1, falls back to the first. With no day found, only the tab
            // changes.
            OPEN_COACH_CHALLENGE -> {
                mainViewModel.showDailyFocus()
                DayIndexExtractor(intent)?.let {
                    focusViewModel.selectDay(it.first)
                    focusViewModel.dispatchAction(
                            when (it.second) {
                                0 -> DailyFocusState.Action.SHOW_1ST_COACH_CHALLENGE
                                1 -> DailyFocusState.Action.SHOW_2ND_COACH_CHALLENGE
                                2 -> DailyFocusState.Action.SHOW_3RD_COACH_CHALLENGE
                                else -> DailyFocusState.Action.SHOW_1ST_COACH_CHALLENGE
                            })
                }
            }
        }
    }

    /**
     * Fades alpha from 1 to 0 over 750 ms, then hides the view and calls clearChallenge.
     */
    private fun fadeOutTooltip() {
        // Hidden, absent or already fading tooltips are skipped, so onTooltipHidden is not reported
        // twice for one tooltip.
        if (tooltipView?.isVisible == true && !tooltipFading) {
            ObjectAnimator.ofFloat(tooltipView, View.ALPHA,
                    1.0f, 0.0f).apply {
                duration = 750
                // Set before start() so a touch during the 750 ms does not start a second fade.
                tooltipFading = true
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {
                        tooltipFading = false
                        tooltipView?.isVisible = false
                        mainViewModel.clearChallenge()
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }

                })
            }.start()
        }
    }

    /**
     * Two passes: clear the selected state on all four tab buttons and then set it on one; hide
     * all four containers and then show one. Views not found are skipped. A tab string other than
     * the four constants throws, and the tabs observer only passes those four.
     */
    private fun showSelectedTab(selectedTab: String) {
        arrayOf(R.id.focus, R.id.gym, R.id.community, R.id.modules).forEach {
            findViewById<View>(it).run { if (this != null) { isSelected = false } }
        }
        findViewById<View>(when (selectedTab) {
            DAILY_FOCUS -> R.id.focus
            GYM -> R.id.gym
            COMMUNITY -> R.id.community
            MODULES -> R.id.modules
            else -> throw RuntimeException()
        }).apply {
            if (this != null) { isSelected = true }
        }

        arrayOf(R.id.daily_focus_container, R.id.gym_container,
                R.id.community_container,  R.id.modules_container).forEach {
            findViewById<View>(it).run { if (this != null) { isVisible = false } }
        }
        findViewById<View>(when (selectedTab) {
            DAILY_FOCUS -> R.id.daily_focus_container
            GYM -> R.id.gym_container
            COMMUNITY -> R.id.community_container
            MODULES -> R.id.modules_container
            else -> throw RuntimeException()
        }).apply {
            if (this != null) { isVisible = true }
        }
    }

    /**
     * The gym highlight is cleared only while its indicator is showing. The tooltip fades whenever
     * this tab is chosen.
     */
    private fun showGymTab() {
        if (gymIndicatorView?.isVisible == true) {
            mainViewModel.setGymHighlight(false)
        }
        mainViewModel.showGym()
        fadeOutTooltip()
    }

    /**
     * Acts only when the tooltip is GONE, so a challenge update that comes while it is shown or
     * fading keeps the current text. The fade-in starts from alpha 0, which also resets the 0 left
     * by a previous fade-out.
     */
    private fun showTooltip(titleResource: Int,
                            title: Int, description: String) {
        if (tooltipView?.visibility == View.GONE) {
            tooltipView?.run {
                isVisible = true
                findViewById<TextView>(R.id.tooltip_title)?.apply {
                    setText(title)
                    // The drawable resource goes at the start side of the title.
                    setCompoundDrawablesRelativeWithIntrinsicBounds(titleResource, 0, 0, 0)
                }
                findViewById<TextView>(R.id.tooltip_description)?.apply {
                    text = description
                }
            }
            ObjectAnimator.ofFloat(tooltipView, View.ALPHA,
                    0.0f, 1.0f).apply {
                duration = 750
                start()
            }
        }
    }

    /**
     * Also called directly by the level-up observer with RESULT_CANCELED. The favourite gym set is
     * hidden before the result reaches the view model.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        favoriteGymSetView?.hide(false)
        mainViewModel.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The favourite gym set callbacks below swap this colour while it is shown and restore it
        // when it is hidden.
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)

        // Runs before setContentView and before any observer below is registered.
        mainViewModel.initialize(this)

        permissionHelper = UserPreferences(this)

        setContentView(R.layout.activity_main)

        findViewById<View>(R.id.focus).setOnClickListener {
            mainViewModel.showDailyFocus()
        }
        findViewById<View>(R.id.gym).setOnClickListener {
            showGymTab()
        }
        findViewById<View>(R.id.community).setOnClickListener {
            mainViewModel.showCommunity()
        }
        findViewById<View>(R.id.modules).setOnClickListener {
            mainViewModel.showModules()
        }
        // Each touch in main_view fades the tooltip; the interceptor returns false every time.
        findViewById<InterceptableConstraintLayout>(R.id.main_view)?.touchInterceptor = {
            fadeOutTooltip()
            false
        }

        // The when covers every MainTab value, so it needs no else branch.
        mainViewModel.tabs.observe(this, Observer { tabState -> showSelectedTab(
                    when (tabState.tabUIState) {
                        MainState.MainTab.DAILY_FOCUS -> DAILY_FOCUS
                        MainState.MainTab.GYM -> GYM
                        MainState.MainTab.COMMUNITY -> COMMUNITY
                        MainState.MainTab.MODULES -> MODULES
                    }) })

        // After recreation the fragment manager restores the tagged fragments, so only missing
        // ones are added, and the transaction is committed only when it holds an add.
        with (supportFragmentManager) {
            beginTransaction().apply {
                if (findFragmentByTag(DAILY_FOCUS) == null) {
                    add(R.id.daily_focus_container, DayFragment(), DAILY_FOCUS)
                }
                if (findFragmentByTag(GYM) == null) {
                    add(R.id.gym_container, GymFragment(), GYM)
                }
                if (findFragmentByTag(COMMUNITY) == null) {
                    add(R.id.community_container, CommunityFragment(), COMMUNITY)
                }
                if (findFragmentByTag(MODULES) == null) {
                    add(R.id.modules_container, ModulesFragment(), MODULES)
                }
            }.takeIf { !it.isEmpty }?.commit()
        }

        // Each ticker emission reloads floatLive.
        mainViewModel.ticker.observe(this, Observer { mainViewModel.floatLive.load() })

        mainViewModel.gymFlag.observe(this, Observer { gymIndicatorView?.isVisible = it })

        mainViewModel.challengesLive.observe(this, Observer { state ->
            state?.let {
                when (it.uiState) {
                    // The percentage is 100 × level / progress, rounded; level 3 and progress 4
                    // give 75.
                    ScreenState.LockState.LOCKED -> getString(R.string.nice_work_description, it.level,
                            (100f * it.level / it.progress).roundToInt()).run {
                        showTooltip(R.drawable.ic_nice_work,
                                R.string.nice_work, this) }
                    // UNLOCKED formats progress into the description; every other state leaves the
                    // tooltip alone.
                    ScreenState.LockState.UNLOCKED -> getString(R.string.new_audio_file_description, it.progress)
                            .run { showTooltip(R.drawable.ic_new_audio_file,
                                    R.string.new_audio_file, this)
                            }
                    else -> {}
                }
            }
        })

        // Only on a fresh start, not on recreation from saved state: starts PIMediaService with
        // action "start", and a user with an auth session but no goal is sent to edit a goal.
        if (savedInstanceState == null) {

            startService(Intent(this, PIMediaService::class.java).setAction("start"))

            if (permissionHelper?.hasAuthSession() ?: false) {
                if (permissionHelper?.goal == null) {
                    editGoal(REQUEST_CODE_UPDATE_AGENDA)
                }
            }
        }

        // When startLevelUp returns false, the result path runs at once as a cancel, so the view
        // model gets the same call as for a dismissed level-up screen.
        mainViewModel.muscleLevelLive.observe(this, Observer { state ->
            if (state != null && !startLevelUp(state.level, state.target,
                            REQUEST_CODE_SHOW_LEVEL_UP)) {
                onActivityResult(REQUEST_CODE_SHOW_LEVEL_UP, RESULT_CANCELED, null)
            }
        })

        mainViewModel.actionState.observe(this, Observer {
            when (it) {
                // These flags clear the task, leaving WelcomeActivity as its only activity.
                RegistrationAction.LOGIN -> startActivity(Intent(this, WelcomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_NO_ANIMATION))
                RegistrationAction.CLOSE -> finish()
                else -> {}
            }
        })

        mainViewModel.versionBlocked.observe(this, Observer {
            // Only a true value shows the dialog; false and null are ignored.
            it.takeIf { it == true }?.let { supportFragmentManager.showDialog(
                    VersionNotSupportedDialogFragment(), VERSION_NOT_SUPPORTED_TAG) }
        })

        // The view itself is the Observer of itemLive.
        favoriteGymSetView?.let { mainViewModel.itemLive.observe(this, it) }

        favoriteGymSetView?.onShownCallback = { window.statusBarColor =
                ContextCompat.getColor(this, R.color.dialog_background_status_color)
        }
        favoriteGymSetView?.onHiddenCallback = {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        // The result comes back through onActivityResult with
        // REQUEST_CODE_UPDATE_FAVORITE_GYM_LIST.
        favoriteGymSetView?.onFirstViewClickCallback = { startManualGym(REQUEST_CODE_UPDATE_FAVORITE_GYM_LIST) }
        // Items without an audio file id are ignored; the others open the audio screen with the
        // item's gym colour and mood background.
        favoriteGymSetView?.onItemClickCallback = { item ->
            PostUtils.audioFileId(item)?.let {
                startAudioActivity(
                        "gym", gymColorRes(PostUtils.gymColor(item)),
                        moodBackgroundRes(PostUtils.gymMood(item)), item, it) }
        }

        // Last in onCreate, so fragments and observers are in place when the intent changes tab or
        // day.
        handleIntent(intent)
    }

    /**
     * Routes intents delivered to an existing instance through the same handling as the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        favoriteGymSetView?.hide(true)
    }

    /**
     * Called from the CommunityActivity2 base class; registers the unread observer, which hides
     * the badge when the total is 0 or less.
     */
    override fun onConnected() {
        super.onConnected()
        observeUnreadCount(Observer { totalUnreadCount ->
            unreadCountTextView?.isVisible = totalUnreadCount > 0
            unreadCountTextView?.text = totalUnreadCount.toString()
        })
    }

    companion object {
        /**
         * Request codes that tell results apart in onActivityResult and
         * MainViewModel.onActivityResult.
         */
        private const val REQUEST_CODE_UPDATE_FAVORITE_GYM_LIST = 33
        private const val REQUEST_CODE_UPDATE_AGENDA = 34
        private const val REQUEST_CODE_SHOW_LEVEL_UP = 36

        /**
         * Each string is both a fragment tag and a tab key in showSelectedTab.
         */
        private const val DAILY_FOCUS = "daily_focus"
        private const val GYM = "gym"
        private const val COMMUNITY = "community"
        private const val MODULES = "modules"
        private const val VERSION_NOT_SUPPORTED_TAG = "version_not_supported_tag"

        /**
         * Intent actions matched in handleIntent, next to the literal "show_gym".
         */
        private const val OPEN_CHAT = "com.zenrivel.mobile.OPEN_CHAT"
        private const val OPEN_REFLECTION = "com.zenrivel.mobile.OPEN_REFLECTION"
        private const val OPEN_DAILY_FOCUS = "com.zenrivel.mobile.OPEN_DAILY_FOCUS"
        private const val OPEN_COACH_CHALLENGE = "com.zenrivel.mobile.OPEN_COACH_CHALLENGE"
    }

}
