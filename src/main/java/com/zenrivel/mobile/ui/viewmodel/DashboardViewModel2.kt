/*
 * Backs the main dashboard screen. initialize builds a DataRepository and the day and gym view
 * models once, then loads every LiveData the screen observes. Each of those LiveData reads the
 * repository through a lambda, so it can be declared before the repository exists. A
 * DataChangeReceiver callback routes broadcast data types to the matching reload, and
 * onActivityResult routes request codes to the day view model, to manual gym logging, to sync or
 * to clearing level-up state. The same instance is the factory for the day and gym view models, so
 * initialize must run before those are requested.
 */
package com.zenrivel.mobile.ui.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenrivel.mobile.repository.DataChangeReceiver
import com.zenrivel.mobile.repository.DataRepository
import com.zenrivel.mobile.repository.DefaultFloatLiveData
import com.zenrivel.mobile.repository.FlagLiveData
import com.zenrivel.mobile.repository.ItemLiveData
import com.zenrivel.mobile.repository.ModuleLiveData
import com.zenrivel.mobile.repository.MuscleLiveData
import com.zenrivel.mobile.repository.TimedCounterLiveData
import com.zenrivel.mobile.repository.levelOf
import com.zenrivel.mobile.ui.social.levelup.LevelUpState
import com.zenrivel.mobile.util.TickerLiveData
import com.zenrivel.mobile.util.formatDay
import com.zenrivel.mobile.workers.PIWorkManager

class DashboardViewModel2 : ViewModel(), ViewModelProvider.Factory {
    private var repository: DataRepository? = null
    private var dayViewModel: DayViewModel? = null
    private var gymViewModel: GymDataViewModel? = null
    private var dataChangeReceiver: DataChangeReceiver? = null

    /**
     * Each repository-backed LiveData gets a lambda rather than the repository, so it sees the
     * repository assigned later in initialize; until then the lambda yields null.
     */
    val timedCount = TimedCounterLiveData { repository }
    val floatLive = DefaultFloatLiveData { repository }
    val itemLive = ItemLiveData { repository }
    private val moduleLive = ModuleLiveData { repository }
    val avatarLive: LiveData<String?> = Transformations.map(moduleLive, ProfileAvatarMapper)
    /**
     * The period is 60_000 ms, one minute, and the ticker is stopped in onCleared.
     */
    val ticker = TickerLiveData(60_000L)
    val muscleLevelLive = MuscleLevelLiveData()
    val challengesLive = ChallengesLiveData()
    private val flags = FlagLiveData { repository }
    private val muscleLive = MuscleLiveData { repository }
    private val _actionState = MutableLiveData<RegistrationAction>().apply {
        value = RegistrationAction.INIT
    }
    val actionState: LiveData<RegistrationAction> = _actionState
    private val _versionBlocked = MutableLiveData<Boolean>().apply { value = false }
    val versionBlocked: LiveData<Boolean> = _versionBlocked
    val profileFlag: LiveData<Boolean> = flags.flagFor("profile")
    val gymFlag: LiveData<Boolean> = flags.flagFor("gym")

    val muscleValue: LiveData<Float> = Transformations.map(muscleLive, PqValueMapper)
    /**
     * Feeds muscleLevelLive through the forever observer added in initialize, which turns level
     * increases into level-up events.
     */
    private val muscleLevel: LiveData<Int> = Transformations.map(muscleLive, PqLevelMapper)

    val tabs = TabLiveData()

    fun showModules() {
        tabs.select(MainState.MainTab.MODULES)
    }

    fun showDailyFocus() {
        tabs.select(MainState.MainTab.DAILY_FOCUS)
    }

    fun showCommunity() {
        tabs.select(MainState.MainTab.COMMUNITY)
    }

    fun showGym() {
        tabs.select(MainState.MainTab.GYM)
    }

    /** The catch-up day's "boost PQ brain": the gym. */
    fun openRecommended() = showGym()

    /**
     * Enqueues the log with the source tag gym_manual, dated with the day string of the current
     * time.
     */
    private fun scheduleGymManual(reps: Int) {
        val now = System.currentTimeMillis()
        PIWorkManager.enqueuePQLogWork(reps, "gym_manual", null, now.formatDay())
    }

    fun setGymHighlight(enabled: Boolean) {
        repository?.setGymHighlight(enabled)
    }

    /**
     * Hands out the instances built in initialize instead of new ones, so every provider using
     * this factory shares them; any other class throws IllegalArgumentException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        modelClass.isAssignableFrom(DayViewModel::class.java) -> dayViewModel as T
        modelClass.isAssignableFrom(GymDataViewModel::class.java) -> gymViewModel as T
        else -> throw IllegalArgumentException("Unknown class")
    }

    override fun onCleared() {
        super.onCleared()
        dataChangeReceiver?.unregister()
        ticker.stop()
        muscleLevel.removeObserver(muscleLevelLive)
    }

    /**
     * The repository, the child view models and the receiver are each created once behind null
     * checks, using the application context, while the loads below run again on every call.
     */
    fun initialize(context: Context) {
        if (repository == null) {
            repository = DataRepository(context.applicationContext)
            dayViewModel = DayViewModel(repository!!)
            gymViewModel = GymDataViewModel(repository!!, context.applicationContext)
        }
        if (dataChangeReceiver == null) {
            dataChangeReceiver = DataChangeReceiver(context.applicationContext) { intent ->
                onDataChange(intent)
            }
        }
        moduleLive.load()
        // Keeps muscleLevel active without a lifecycle owner, so its changes reach
        // muscleLevelLive.onChanged; the observer is removed in onCleared.
        muscleLevel.observeForever(muscleLevelLive)
        timedCount.observeTimedCount()
        muscleLive.load()
        floatLive.load()
        muscleLevelLive.load()
        challengesLive.load()
        flags.refresh()
        itemLive.load()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Codes 2 to 5 go to the day view model. For code 33, only RESULT_OK with a positive
            // extra_pq_reps enqueues work, and a missing extra counts as 0.
            2, 3, 4, 5 -> dayViewModel?.onResultReceived(requestCode, resultCode, data)
            33 -> if (resultCode == Activity.RESULT_OK) {
                val reps = data?.getIntExtra("extra_pq_reps", 0) ?: 0
                if (reps > 0) {
                    scheduleGymManual(reps)
                }
            }
            34 -> repository?.requestSync()
            // Posting null clears a pending level-up for observers.
            36 -> muscleLevelLive.clear()
        }
    }

    fun clearChallenge() {
        challengesLive.clear()
    }

    private fun onDataChange(intent: Intent?) {
        // A null intent or an unknown type matches no branch. pq_log data reloads all three
        // PQ-derived values, while data_removed and version_not_supported only post state for the
        // UI.
        when (intent?.getStringExtra("data_type_extra")) {
            "pq_log_data_type" -> {
                timedCount.observeTimedCount()
                muscleLive.load()
                floatLive.load()
            }
            "power_points_data_type" -> muscleLevelLive.load()
            "challenges_data_type" -> challengesLive.load()
            "highlight_items_data_type" -> flags.refresh()
            "favorite_gym_data_type" -> itemLive.load()
            "data_removed" -> _actionState.postValue(RegistrationAction.LOGIN)
            "user_profile_data" -> moduleLive.load()
            "version_not_supported" -> _versionBlocked.postValue(true)
        }
        // Runs for every intent, whether or not a branch above matched.
        dayViewModel?.onDataTypeReceived(intent)
    }

    /**
     * Emits a LevelUpState only when the level rises above the last one seen. As the muscleLevel
     * observer, a change from 3 to 4 posts LevelUpState("muscle_level", 4), while 4 to 4 posts
     * nothing; a null value resets the baseline.
     */
    inner class MuscleLevelLiveData : LiveData<LevelUpState>(), Observer<Int?> {

        private val levelByName = HashMap<String, Int?>()

        override fun onChanged(m: Int?) {
            if (lastLevel != null && m != null && m > lastLevel!!) {
                postValue(LevelUpState("muscle_level", m))
            }
            lastLevel = m
        }

        fun clear() {
            postValue(null)
        }

        private var lastLevel: Int? = null

        /**
         * Compares each item's levelOf result with the level stored for its key. A key seen for
         * the first time is only recorded, so a load posts only for keys that rose since the
         * previous load; with several rises, postValue delivers only the last.
         */
        fun load() {
            val items = repository?.allItems
            if (items != null) {
                for (key in items.keys) {
                    val currentLevel = levelByName[key]
                    val newLevel = items[key]?.let { levelOf(it) }
                    if (currentLevel != null && newLevel != null && newLevel > currentLevel) {
                        postValue(LevelUpState(key, newLevel))
                    }
                    levelByName[key] = newLevel
                }
            }
        }
    }

    /**
     * Loads the max level and then the completed count, nested so both are known together; the
     * first non-null pair only sets lastChallenge.
     */
    inner class ChallengesLiveData() : LiveData<ScreenState>() {
        private var lastChallenge: Int? = null
        fun clear() {
            postValue(null)
        }

        fun load() {
            repository?.loadMaxLevel { currentState ->
                repository?.loadCompletedCount { completedCount ->
                    if (currentState != null && completedCount != null) {
                        // Only a rise since the last known value is announced
                        if (lastChallenge != null && currentState > lastChallenge!!) {
                            // Reaching the completed count posts UNLOCKED, then starts a sync and
                            // turns on the gym highlight.
                            if (currentState == completedCount) {
                                postValue(
                                    ScreenState(
                                        ScreenState.LockState.UNLOCKED,
                                        currentState,
                                        completedCount
                                    )
                                )
                                repository?.startSync()
                                repository?.setGymHighlight(true)
                            } else if (currentState < completedCount) {
                                // Below the count, a rise is shown only on multiples of 3 or one
                                // step short: 6 of 10 posts LOCKED, 7 of 8 posts, and 7 of 10
                                // posts nothing.
                                if (currentState % 3 == 0 || (completedCount - currentState) == 1) {
                                    postValue(
                                        ScreenState(
                                            ScreenState.LockState.LOCKED,
                                            currentState,
                                            completedCount
                                        )
                                    )
                                }
                            }
                        }
                        // Updated even when nothing was posted, so the next load compares against
                        // this value.
                        lastChallenge = currentState
                    }
                }
            }
        }
    }

    /**
     * Starts on DAILY_FOCUS, and select copies the current state with the new tab.
     */
    class TabLiveData : LiveData<MainState>() {
        private var current = MainState(MainState.MainTab.DAILY_FOCUS)

        fun select(tab: MainState.MainTab) {
            current = current.copy(tab)
            postValue(current)
        }

        init {
            postValue(current)
        }

    }
}

/** The main screen's and the gym and reflection cards' names for this view model. */
typealias MainViewModel = DashboardViewModel2
/**
 * Both aliases name this same class, because it serves as its own factory.
 */
typealias ViewModelFactory = DashboardViewModel2
