/*
 * Holds the profile screen's data sources and wires them to a single PIDataProvider that exists
 * only after initialize runs. Each source gets a reference to the provider property, not its
 * value, so sources built at construction see the provider once initialize sets it. initialize
 * must be called with a Context first: it starts each source loading and attaches
 * forever-observers, which onCleared removes. Later, broadcast changes routed to onDataChange and
 * activity results reload only the sources tied to what changed. Each profile emission refetches
 * the saboteur and sage data keyed by that profile.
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
import com.google.gson.JsonObject as ChatMessage
import com.zenrivel.mobile.repository.CounterLiveData
import com.zenrivel.mobile.repository.DataChangeReceiver
import com.zenrivel.mobile.repository.DefaultFloatLiveData
import com.zenrivel.mobile.repository.FlagLiveData
import com.zenrivel.mobile.repository.FloatLiveData
import com.zenrivel.mobile.repository.ModuleLiveData
import com.zenrivel.mobile.repository.MuscleLiveData
import com.zenrivel.mobile.repository.MusclePlotLiveData
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.StatusMapLiveData
import com.zenrivel.mobile.repository.TimedCounterLiveData
import com.zenrivel.mobile.ui.social.levelup.LevelUpLiveData
import com.zenrivel.mobile.ui.social.levelup.LevelUpState
import com.zenrivel.mobile.util.TickerLiveData

class ProfileViewModel2 : ViewModel() {
    val userProfileSource: ModuleLiveData = ModuleLiveData(::piDataProvider)
    val pqLogSource: TimedCounterLiveData = TimedCounterLiveData(
        ::piDataProvider
    )
    val pqSummarySource: DefaultFloatLiveData = DefaultFloatLiveData(
        ::piDataProvider
    )
    val pqHistorySource: MuscleLiveData = MuscleLiveData(
        ::piDataProvider
    )
    val refreshThrottle: TickerLiveData = TickerLiveData(1000L * 60)
    val goalsSource: FloatLiveData = FloatLiveData(::piDataProvider)
    val powerPointsSource: StatusMapLiveData = StatusMapLiveData(
        ::piDataProvider
    )
    val ratingSource: CounterLiveData = CounterLiveData(::piDataProvider)
    /**
     * Built as SageLevelUpStateData but typed as the base class, so initialize and onCleared cast
     * it back to register it as an observer of the power points.
     */
    val levelUpObserver: LevelUpLiveData = SageLevelUpStateData()
    val sageSource: MusclePlotLiveData = MusclePlotLiveData(
        ::piDataProvider
    )

    private val featureFlagSource = FlagLiveData(::piDataProvider)
    /**
     * Recomputed on every profile emission: both a saboteur key and a sage key give SELECTED, an
     * assessment without both keys gives NOT_SELECTED, and anything else gives
     * ASSESSMENT_NOT_FOUND.
     */
    val assessmentStatus: LiveData<SaboteurSelectionState> =
        Transformations.map(userProfileSource) {
            when {
                PostUtils.saboteurKey(it) != null && PostUtils.sageKey(it) != null -> SaboteurSelectionState.SABOTEURS_SELECTED
                PostUtils.assessment(it) != null -> SaboteurSelectionState.SABOTEURS_NOT_SELECTED
                else -> SaboteurSelectionState.SABOTEURS_ASSESSMENT_NOT_FOUND
            }
        }

    /**
     * The judge key is fixed, so it is fetched once in initialize, while the other two read their
     * key from the current profile at fetch time.
     */
    val judgeLiveData: SaboteurLiveData = SaboteurLiveData { "judge" }
    val saboteurLiveData: SaboteurLiveData = SaboteurLiveData {
        PostUtils.saboteurKey(userProfileSource.value) }
    val sageLiveData: SaboteurLiveData = SaboteurLiveData {
        PostUtils.sageKey(userProfileSource.value) }
    /**
     * Ignores the emitted value and refetches both, because their keys come from
     * userProfileSource.value at call time.
     */
    private val profileObserver = Observer<Any?> {
        saboteurLiveData.fetchSaboteurData()
        sageLiveData.fetchSaboteurData()
    }

    private var piDataProvider: PIDataProvider? = null
    private var dataChangeReceiver: DataChangeReceiver? = null
    private val mutableMainState = MutableLiveData<RegistrationAction>()
    private val mutableLoadState = MutableLiveData<LoadingState>()
    private val mutableUnsupportedVersionFlag = MutableLiveData<Boolean>()
    val mainState: LiveData<RegistrationAction>
        get() = mutableMainState

    val loadState: LiveData<LoadingState>
        get() = mutableLoadState

    val unsupportedVersionFlag: LiveData<Boolean>
        get() = mutableUnsupportedVersionFlag

    val saboteursSelected: LiveData<Boolean> = featureFlagSource.flagFor("saboteurs")

    val sageSelected: LiveData<Boolean> = featureFlagSource.flagFor("sage")


    /**
     * Sets the values directly instead of posting them, so the starting states are in place before
     * any observer attaches.
     */
    init {
        mutableMainState.value = RegistrationAction.INIT
        mutableUnsupportedVersionFlag.value = false
        mutableLoadState.value = LoadingState.INIT
    }

    fun initialize(context: Context) {
        // The null checks create the provider and receiver only once, using the application
        // context so neither keeps an Activity alive, but the loads below run on every call.
        if (piDataProvider == null)
            piDataProvider = PIDataProvider(context.applicationContext)
        if (dataChangeReceiver == null) {
            dataChangeReceiver = DataChangeReceiver(context.applicationContext, this::onDataChange)
        }
        userProfileSource.load()
        pqLogSource.observeTimedCount()
        pqHistorySource.load()
        pqSummarySource.load()
        sageSource.observePlot()
        goalsSource.load()
        judgeLiveData.fetchSaboteurData()
        powerPointsSource.refreshStatus()
        ratingSource.observeCount()
        featureFlagSource.refresh()
        // Relies on levelUpObserver having been built as SageLevelUpStateData.
        powerPointsSource.observeForever(levelUpObserver as SageLevelUpStateData)
        userProfileSource.observeForever(profileObserver)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Requests 5 and 7 reload the profile when they succeed, 45 resets the level-up state
        when(requestCode) {
            5,
            7 -> {
                if (resultCode == Activity.RESULT_OK) {
                    userProfileSource.load()
                }
            }
            // Clears the state whatever the result code was.
            45 ->
                levelUpObserver.clearState()
        }
    }

    fun refreshData() {
        // Goes to LOADING, then back to INIT from either sync callback; postValue lets those
        // callbacks arrive on any thread.
        mutableLoadState.postValue(LoadingState.LOADING)
        piDataProvider?.syncUser(false,
            { mutableLoadState.postValue(LoadingState.INIT)}
        ) { mutableLoadState.postValue(LoadingState.INIT) }
    }

    fun setProfileEnabled(enabled: Boolean) {
        piDataProvider?.setHighlight("profile", enabled)
    }

    fun setSaboteursEnabled(enabled: Boolean) {
        piDataProvider?.setHighlight("saboteurs", enabled)
    }

    fun setSageEnabled(enabled: Boolean) {
        piDataProvider?.setHighlight("sage", enabled)
    }

    override fun onCleared() {
        super.onCleared()
        // Forever-observers are never removed automatically, so they are detached here together
        // with the receiver.
        dataChangeReceiver?.unregister()
        powerPointsSource.removeObserver(levelUpObserver as SageLevelUpStateData)
        userProfileSource.removeObserver(profileObserver)
    }

    private fun onDataChange(intent: Intent?) {
        // A null intent, a missing extra or an unknown type changes nothing; "data_removed" sends
        // the screen to LOGIN.
        when (intent?.getStringExtra("data_type_extra")) {
            "power_points_data_type" -> powerPointsSource.refreshStatus()
            "user_profile_data" -> userProfileSource.load()
            "highlight_items_data_type" -> {
                featureFlagSource.refresh()
                powerPointsSource.refreshStatus()
            }
            "pq_log_data_type" -> {
                pqSummarySource.load()
                pqLogSource.observeTimedCount()
                pqHistorySource.load()
            }
            "data_removed" -> mutableMainState.postValue(RegistrationAction.LOGIN)
            "version_not_supported" -> mutableUnsupportedVersionFlag.postValue(true)
        }
    }

    inner class SageLevelUpStateData : LevelUpLiveData(), Observer<Map<String, ChatMessage>> {
        /**
         * Last level seen per key; a key seen for the first time only records its level, so no
         * event is posted for it.
         */
        private val lastSeenLevels = HashMap<String, Int?>()

        // Posts a level-up event whenever a known entry's level rises above the last one seen
        override fun onChanged(pts: Map<String, ChatMessage>?) {
            pts?.apply {
                this.keys.forEach { k ->
                    val lastSeenLevel = lastSeenLevels[k]
                    val newlySeenLevel = pts[k]?.let { PostUtils.level(it) }
                    // Example: stored 3 and new 4 posts LevelUpState(k, 4); a second 4 posts
                    // nothing. A null level overwrites the stored one, so the next rise after it
                    // is not reported.
                    if (lastSeenLevel != null && newlySeenLevel != null && newlySeenLevel > lastSeenLevel) {
                        postValue(LevelUpState(k, newlySeenLevel))
                    }
                    lastSeenLevels[k] = newlySeenLevel
                }
            }
        }
    }

    /**
     * A null key skips the request; the loaded result is posted, so the loader's callback may run
     * on any thread.
     */
    inner class SaboteurLiveData(private val saboteur: () -> String?) : LiveData<ChatMessage>() {
        fun fetchSaboteurData() {
            saboteur()?.let { key ->
                piDataProvider?.loadCategoryAsync(key, { this.postValue(it) })
            }
        }
    }
}
