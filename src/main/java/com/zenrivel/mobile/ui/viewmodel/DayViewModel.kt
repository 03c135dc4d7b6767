/*
 * Drives one day's screen. It loads a day's data from the nullable repository, turns successes and
 * API error codes into DailyFocusState values, and writes reflection activity results back into
 * that data. currentDay holds the latest state: every change copies it, stores the copy and then
 * publishes it through liveDay, so the two stay in step. loadDay does most of the fetching and is
 * reached from init, selectDay, retryLoad, refreshIfStale, updateEntry and several activity
 * results. Repository failures go to onError, which for locked days starts one more fetch of its
 * own.
 */
package com.zenrivel.mobile.ui.viewmodel

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.ResultPoster
import com.zenrivel.mobile.repository.answerElement
import com.zenrivel.mobile.repository.answerText
import com.zenrivel.mobile.api.ApiException
import com.zenrivel.mobile.repository.compliant
import com.zenrivel.mobile.repository.date
import com.zenrivel.mobile.repository.day
import com.zenrivel.mobile.repository.surveyOf as followUp
import com.zenrivel.mobile.repository.id
import com.zenrivel.mobile.repository.inputs
import com.zenrivel.mobile.repository.itemIds
import com.zenrivel.mobile.repository.lockDate
import com.zenrivel.mobile.repository.payload
import com.zenrivel.mobile.repository.pointListId
import com.zenrivel.mobile.repository.questions
import com.zenrivel.mobile.repository.reflection
import com.zenrivel.mobile.repository.type
import com.zenrivel.mobile.ui.reflection.startMultiStepReflectionActivity
import com.zenrivel.mobile.ui.reflection.startSingleStepReflectionActivity
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState.Action
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState
import com.zenrivel.mobile.util.TickerLiveData
import com.zenrivel.mobile.util.formatDay
import com.zenrivel.mobile.util.subscribeCompletableAction
import com.zenrivel.mobile.util.toDayString
import com.zenrivel.mobile.util.toJsonObjects
import com.zenrivel.mobile.workers.PIWorkManager
import java.util.ArrayList
import java.util.Calendar

class DayViewModel(
    private val repository: PIDataProvider?
) : ViewModel() {
    /**
     * ResultPoster gets the repository through a lambda, so it reads the constructor value, and
     * that value may be null.
     */
    private val coordinator = ResultPoster { repository }
    private val ticker = TickerLiveData(1000L)

    /**
     * State changes follow the order copy, assign to currentDay, then set liveDay.value, and
     * LiveData.setValue must be called on the main thread.
     */
    private val liveDay = MutableLiveData<DailyFocusState>()
    private var currentDay = DailyFocusState()

    init {
        val current = Calendar.getInstance()
        // The provider is observed first, and then today's day string is loaded as the initial
        // day.
        coordinator.observeProvider()
        loadDay(current.toDayString())
    }

    private fun onError(throwable: Throwable) {
        when {
            // ApiException codes choose the state. BR005, BR023 and BR009 keep the error body as
            // data under their own states, BR006 and BR008 build day data, and any other code
            // falls through to ERROR in the same way as a non-API throwable.
            throwable is ApiException -> when(throwable.code) {
                "BR005" -> {
                    currentDay = currentDay.copy(uiState = UiState.PROGRAM_NOT_STARTED, data = throwable.body).also {
                        liveDay.value = it
                    }
                }
                "BR006" -> {
                    // BR006 is shown as a normal DAY. A new object wraps the error body as
                    // payload, carries the current date as day and uses the type pause_day.
                    currentDay = currentDay.copy(uiState = UiState.DAY, data = JsonObject().apply {
                        payload = throwable.body
                        day = currentDay.date
                        type = "pause_day"
                    }).also { liveDay.value = it }
                }
                "BR023" -> {
                    currentDay = currentDay.copy(uiState = UiState.SABOTEURS_SELECTION_REQUIRED, data = throwable.body).also {
                        liveDay.value = it
                    }
                }
                "BR008" -> {
                    // BR008 fetches the body's lock date and shows the result as LOCKED, and
                    // failures loop back through onError. A body with no lock date publishes
                    // nothing, so the previous state stays.
                    val date = throwable.body.lockDate
                    if (date != null) {
                        repository?.deleteWithDefaults(date, {
                            currentDay = currentDay.copy(uiState = UiState.LOCKED, data = it).also {
                                liveDay.value = it
                            }
                        }, ::onError)
                    }
                }
                "BR009" -> {
                    currentDay = currentDay.copy(uiState = UiState.SUBSCRIPTION_REQUIRED, data = throwable.body).also {
                        liveDay.value = it
                    }
                }
                else -> {
                    currentDay = currentDay.copy(uiState = UiState.ERROR, error = throwable).also {
                        liveDay.value = it
                    }
                }
            }
            else -> {
                currentDay = currentDay.copy(uiState = UiState.ERROR, error = throwable).also {
                    liveDay.value = it
                }
            }
        }
    }

    fun updateEntry(id: String, date: String, pointListId: Int, pointId: Int) {
        // Returns silently when there is no repository. After sendWithDefaults succeeds the same
        // date is reloaded, and an unchanged date in DAY refreshes in place without a LOADING
        // step.
        val repository = repository ?: return
        repository.sendWithDefaults(id, date, pointListId, pointId, { loadDay(date) })
    }

    fun saveEntry(id: String, date: String, pointListId: Int, pointId: Int) {
        // Unlike updateEntry, this hands the entry to fetchPostAsync and does not reload the day.
        repository?.fetchPostAsync(id, date, pointListId, pointId)
    }

    private fun loadDay(date: String) {
        // The state resets to LOADING, dropping data, error and pending action, only for a new
        // date or after SABOTEURS_SELECTION_REQUIRED or ERROR. For example, reloading the shown
        // date while in DAY keeps the old data visible until the fetch returns.
        if (date != currentDay.date || currentDay.uiState == UiState.SABOTEURS_SELECTION_REQUIRED || currentDay.uiState == UiState.ERROR) {
            currentDay = currentDay.copy(uiState = UiState.LOADING, data = null, date = date, error = null, action = null).also {
                liveDay.value = it
            }
        }
        // The fetch runs on every call, even without a reset. Success publishes DAY with the
        // result and failure goes to onError, and with a null repository nothing follows the
        // LOADING reset.
        repository?.deleteWithDefaults(date, {
            currentDay = currentDay.copy(uiState = UiState.DAY, data = it).also {
                liveDay.value = it
            }
        }, ::onError)
    }

    private fun Intent.extractExtras(): ArrayList<Pair<String, String>?>? = extras?.let { bundle ->
        bundle.keySet()?.mapTo(ArrayList()) {
            val valueString = bundle.getString(it)
            if (it != null && valueString != null) Pair(it, valueString) else null
        }
    }

    // Copies the answers found in the result intent's extras into this block's inputs
    private fun JsonObject.applyIntentValues(intent: Intent?) {
        // The question's type, taken from the receiver and not from the input, decides the
        // parsing. Inputs with no String extra under their id are skipped, and types other than
        // the four listed are left as they are.
        inputs?.toJsonObjects()?.forEach {
            val input = intent?.getStringExtra(it.id) ?: return@forEach
            when(type) {
                "multi_select" -> {
                    // Gson throws if the extra is not valid JSON, and the same holds for the audio
                    // branch.
                    it.answerElement = GsonBuilder().create().fromJson(input, JsonArray::class.java)
                }
                "audio" -> {
                    it.answerElement = GsonBuilder().create().fromJson(input, JsonElement::class.java)
                }
                "text_input", "select" -> it.answerText = input
            }
        }
    }

    fun onResultReceived(requestsCode: Int, responseCode: Int, intent: Intent?) {
        // Request codes 2 and 3 merge reflection answers, 5 handles a result that names a day by
        // extra, and 4 only reloads. Any other code is ignored.
        when (requestsCode) {
            2, 3 -> {
                // Works on the data object already held in the state, so the answers below are
                // written into it in place.
                val scheduleItem = liveDay.value?.data
                val date = scheduleItem.date
                val actionId = scheduleItem?.reflection?.id
                // Only request code 2 with RESULT_OK counts as compliant. Code 3 with RESULT_OK,
                // for example, gives false.
                val isCompliant = requestsCode == 2 && responseCode == Activity.RESULT_OK
                scheduleItem.reflection?.let { reflection ->
                    reflection.questions
                        ?.map { it.asJsonObject }
                        ?.forEach {
                            it.applyIntentValues(intent)
                        }
                    reflection.followUp?.let { followUp ->
                        followUp.questions
                            ?.map { it.asJsonObject }
                            ?.forEach {
                                it.applyIntentValues(intent)
                            }
                    }
                    // Compliance only moves from false to true, so a reflection that is already
                    // compliant stays so even when this result is not.
                    if (!reflection.compliant) {
                        reflection.compliant = isCompliant
                    }
                }
                // DAY is published again so observers see the changed answers.
                currentDay = currentDay.copy(uiState = UiState.DAY, data = scheduleItem, date = date).also {
                    liveDay.value = it
                }
                val pointList = intent?.extractExtras()
                // A point list is stored and an upload scheduled only when the result carried at
                // least one extra, the reflection has an id and the day has a date. The
                // pointListId falls back to 0.
                if (actionId != null && date != null && pointList != null && pointList.size > 0) {
                    repository?.addPointList(
                        actionId, date, pointList, scheduleItem.reflection?.pointListId ?: 0,
                        scheduleItem.reflection?.itemIds
                            ?.map { it.asString }, isCompliant
                    )
                    PIWorkManager.scheduleUpload()
                }
            }
            5 -> {
                // On RESULT_OK the screen shows LOADING, runs the block through
                // subscribeCompletableAction and reloads the current day, or today, when it
                // completes.
                if (responseCode == Activity.RESULT_OK) {
                    currentDay = currentDay.copy(uiState = UiState.LOADING).also {
                        liveDay.value = it
                    }
                    subscribeCompletableAction(onSuccess = {
                        selectDay(currentDay.date ?: System.currentTimeMillis().formatDay())
                    }) {
                        // The extra_day value is both the getDay key and the date argument of
                        // addPointList, and the list is stored with pointListId 0 and marked
                        // compliant.
                        val actionId = intent?.getStringExtra("extra_day")
                        val pointList = intent?.extractExtras()
                        if (actionId != null) {
                            repository?.getDay(actionId)?.reflection?.let {
                                val actionName = it.id
                                if (actionName != null && pointList != null && pointList.size > 0) {
                                    val itemsIds = it.itemIds
                                        ?.map { it.asString }
                                    repository.addPointList(actionName, actionId, pointList, 0, itemsIds, true)
                                }
                            }
                        }
                    }
                } else {
                    // A result other than RESULT_OK just reloads the current day, or today when no
                    // date is set.
                    selectDay(currentDay.date ?: System.currentTimeMillis().formatDay())
                }
            }
            4 -> {
                // Reloads the last published date, and does nothing if there is none.
                liveDay.value?.date?.let { loadDay(it) }
            }
        }
    }

    fun onDataTypeReceived(intent: Intent?) {
        // Only two data_type_extra values act: schedule_data_type re-observes the provider and
        // catch_ups_data_types reloads the current day. Any other value, or a missing extra, is
        // ignored.
        intent?.getStringExtra("data_type_extra")?.let {
            when (it) {
                "schedule_data_type" -> {
                    coordinator.observeProvider()
                }
                "catch_ups_data_types" -> {
                    selectDay(currentDay.date ?: System.currentTimeMillis().formatDay())
                }
                else -> {}
            }
        }
    }

    fun observeSchedule(date: String, dayId: String, index: Int, owner: LifecycleOwner, observer: Observer<JsonObject>) {
        // Passed straight to the repository, so with no repository the observer is never
        // registered.
        repository?.observeDayItems(date, dayId, index, owner, observer)
    }

    fun observeDayUpdates(date: String, dayId: String, owner: LifecycleOwner, observer: Observer<JsonObject>) {
        repository?.observeDay(date, dayId, owner, observer)
    }

    fun getLiveDay(): LiveData<DailyFocusState> = liveDay

    fun getCoordinator() = coordinator

    fun getTicker() = ticker

    fun retryLoad() {
        // LOADING is published without storing it in currentDay, so loadDay still sees the old
        // state. After ERROR it resets again, while in DAY on the same date currentDay keeps its
        // data until the fetch replaces it.
        currentDay.copy(
            uiState = UiState.LOADING,
            data = null,
            date = currentDay.date ?: System.currentTimeMillis().formatDay(),
            error = null
        ).let {
            liveDay.value = it
        }
        loadDay(currentDay.date ?: System.currentTimeMillis().formatDay())
    }

    fun selectDay(day: String) {
        loadDay(day)
    }

    fun refreshIfStale() {
        when (currentDay.uiState) {
            // Only DAY and ERROR reload, and they use today rather than currentDay.date, so a
            // screen left open past a day change moves to the new day through a LOADING reset.
            UiState.DAY, UiState.ERROR -> selectDay(System.currentTimeMillis().formatDay())
            else -> Unit
        }
    }

    fun dispatchAction(action: Action) {
        // The action stays in the state until loadDay resets it for a new date or after an error.
        currentDay = currentDay.copy(action = action).also {
            liveDay.value = it
        }
    }

    fun openReflection(activity: Activity?, data: JsonObject?, dayPos: Int) {
        // Both a date and a reflection are needed in data, otherwise nothing starts. end_of_week
        // opens the multi-step flow and every other type opens the single-step one.
        val title = data.date ?: return
        val reflection = data.reflection ?: return
        val weekType = data.type
        when (weekType) {
            "end_of_week" -> activity?.startMultiStepReflectionActivity(title, reflection, true, dayPos)
            else -> activity?.startSingleStepReflectionActivity(title, reflection, true, dayPos)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the ticker so it does not keep running after the view model is cleared.
        ticker.stop()
    }
}
