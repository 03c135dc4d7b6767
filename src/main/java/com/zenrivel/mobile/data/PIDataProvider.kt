package com.zenrivel.mobile.data

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.zenrivel.mobile.api.ApiClient
import com.zenrivel.mobile.api.ApiException
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.data.local.ScheduledDay
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.DataChangeReceiver
import com.zenrivel.mobile.repository.ExpressionFunction
import com.zenrivel.mobile.repository.GymItemPrefs
import com.zenrivel.mobile.repository.getHeader
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.HighlightStore
import com.zenrivel.mobile.repository.PQMuscle
import com.zenrivel.mobile.repository.PQMusclePlotData
import com.zenrivel.mobile.repository.PointSeriesBuilder
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.ToolsPrefs
import com.zenrivel.mobile.repository.jPut
import com.zenrivel.mobile.repository.placeholderOf
import com.zenrivel.mobile.util.comment
import com.zenrivel.mobile.util.commentId
import com.zenrivel.mobile.util.communityAction
import com.zenrivel.mobile.util.formatDay
import com.zenrivel.mobile.util.groupId
import com.zenrivel.mobile.util.isLiked
import com.zenrivel.mobile.util.postId
import com.zenrivel.mobile.util.userId
import org.mariuszgromada.math.mxparser.Function
import java.io.File
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import com.zenrivel.mobile.data.local.DataRepository as LocalStore

/**
 * The app's one data source: the server through ApiClient, the local store, the user's and the
 * app's settings and the small flag stores, and the change broadcasts the view models listen for.
 * Called on the main thread, the work runs on a background thread and the callbacks come back on
 * the main thread; called on any other thread (workers), the call completes, callbacks invoked,
 * before it returns.
 */
class PIDataProvider(context: Context) {
    private val context: Context = context.applicationContext
    private val user = UserPreferences(this.context)
    private val api = ApiClient(user)
    private val store: LocalStore by lazy { LocalStore.obtain(this.context) }
    private val settings = AppSettings.getInstance(this.context)
    private val highlights = HighlightStore.getInstance(this.context)
    private val tools = ToolsPrefs.getInstance(this.context)
    private val gymItems = GymItemPrefs(this.context)
    private val mainHandler = Handler(Looper.getMainLooper())

    // region Threading and broadcasts

    private fun <T> call(onResult: (T) -> Unit, onError: (Throwable) -> Unit, work: () -> T) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val result = try {
                work()
            } catch (e: Throwable) {
                onError(failed(e))
                return
            }
            onResult(result)
            return
        }
        executor.execute {
            try {
                val result = work()
                mainHandler.post { onResult(result) }
            } catch (e: Throwable) {
                val error = failed(e)
                mainHandler.post { onError(error) }
            }
        }
    }

    private fun inBackground(work: () -> Unit) = call({}, {}, work)

    /** A read of the store for the callers that wait for it; Room answers off the main thread only. */
    private fun <T> read(query: LocalStore.() -> T): T =
            if (Looper.myLooper() != Looper.getMainLooper()) store.query() else executor.submit(Callable { store.query() }).get()

    /**
     * BR025 tells every screen that this version is no longer served; a 401 that outlived the token
     * refresh, that the session is gone.
     */
    private fun failed(e: Throwable): Throwable {
        if (e is ApiException && e.code == "BR025") send("version_not_supported")
        if (e is ApiException && e.statusCode == 401) send("data_removed")
        return e
    }

    private fun send(type: String, bundle: Bundle? = null) = DataChangeReceiver.sendBroadcast(context, type, bundle)

    private fun sendCommunity(action: String, fill: Bundle.() -> Unit = {}) =
        send("community_data_type", Bundle().apply { communityAction = "community_action_$action"; fill() })

    private fun <T> T?.orFail(): T = this ?: throw RuntimeException()

    private fun List<JsonObject>?.toArray(): JsonArray? = this?.let { JsonArray().apply { it.forEach(::add) } }

    // endregion

    // region Session and sync

    /** Forgets the session and everything stored for it. */
    fun signOut(context: Context, onDone: () -> Unit) {
        call({ send("data_removed"); onDone() }, { onDone() }) {
            user.clearAll()
            settings.clear2()
            highlights.clear()
            gymItems.clear()
            store.clearAll()
        }
    }

    /** The full sync: local changes up, then settings, profile, powers, schedule and today's day down. */
    fun runWithDefaults(onError: (Throwable) -> Unit, force: Boolean) {
        call({}, onError) {
            upload()
            api.getAppSettings()?.let { settings.saveSettings(it) }
            saveUser(api.updateProfile(user.buildDirtyProfile()).orFail())
            storePowers(api.getPowers())
            saveSchedule(System.currentTimeMillis().formatDay())
            store.saveDay(api.getDailyLog(System.currentTimeMillis().formatDay()).orFail())
            send("power_points_data_type")
            send("schedule_data_type")
        }
    }

    fun requestSync() = runWithDefaults({}, true)

    fun startSync() = requestSync()

    /** Sends the rows changed here that the server has not seen yet. */
    private fun upload() {
        store.dirtyFocuses.forEach {
            api.submitFocusProgress(it.date, it.startedAt, it.completedAt)
            store.clearChecked(it.dayId, it.date)
        }
        store.dirtyElements.forEach {
            api.submitChallengeProgress(it.date, it.id, it.startedAt, it.completedAt)
            store.clearStatus(it.id, it.date)
        }
        store.allDays.forEach { reflection ->
            val answers = store.getEntriesForDate(reflection.date)
            api.submitWorkout(reflection.date, reflection.completedAt,
                    answers.map { it.id to JsonPrimitive(it.userValue ?: "") }, null)
            store.clearReflectionFlag(reflection.dayId, reflection.date)
            answers.forEach { store.clearElementsFlag(it.id, it.date) }
        }
        store.skipLogs.forEach {
            api.markCaughtUp(it.date, it.caughtUpAt, it.target)
            store.saveSkipLog(it.date, it.target, it.caughtUpAt, false)
        }
        store.allPowerLogs.takeIf { it.size() > 0 }?.let { api.postLog(it)?.let { sent -> store.markRepLogsSynced(sent) } }
        store.allSaboteurLogs.takeIf { it.size() > 0 }?.let { logs ->
            api.updateLog(logs)?.let { sent ->
                store.saveSaboteurLog(sent, true)
                sent.lastOrNull()?.asJsonObject?.let { user.savePowerPoints(it) }
            }
        }
    }

    private fun saveUser(profile: JsonObject) {
        user.saveProfile(profile)
        user.setSynced(true)
        send("user_profile_data")
    }

    /** Stores the month's schedule of [day] and returns it, date → {schedule_type, day_id}. */
    private fun saveSchedule(day: String): JsonObject {
        val schedule = api.getMonthlyStats(day.substring(0, 7)).orFail()
        store.saveDays(schedule.entrySet().mapTo(ArrayList()) {
            ScheduledDay(it.key, PostUtils.getDayId(it.value.asJsonObject) ?: "")
        })
        return schedule
    }

    /** Sends the profile's local changes and stores the server's copy. */
    fun loadCurrentUser(force: Boolean) = syncUser(force, {}, {})

    /** The saboteurs stored by refreshFeed. */
    fun loadCurrentUser(onResult: (JsonArray) -> Unit) = call(onResult, {}) { store.allSaboteurs }

    /** Sends the profile's local changes, stores the server's copy and the powers that follow it (the buster's top saboteurs). */
    fun syncUser(force: Boolean, onDone: () -> Unit, onError: (Throwable) -> Unit) {
        call({ onDone() }, onError) {
            saveUser(api.updateProfile(user.buildDirtyProfile()).orFail())
            storePowers(api.getPowers())
            send("power_points_data_type")
        }
    }

    /** The schedule of the current month. */
    fun fetchOrSyncUser(onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit, force: Boolean) {
        call(onResult, onError) { saveSchedule(System.currentTimeMillis().formatDay()) }
    }

    fun getCurrentUser(onResult: (JsonArray) -> Unit, onError: (Throwable) -> Unit, force: Boolean) {
        call(onResult, onError) { api.getModuleCategories().orFail() }
    }

    /** The signed-in user's profile as stored here. */
    fun loadCurrentPost(onResult: (JsonObject) -> Unit) = call(onResult, {}) { user.buildFullProfile() }

    // endregion

    // region Flags

    fun refreshWithDefaults(key: String?, value: Boolean) {
        tools.setNew(key, value)
        send("tool_data_type")
    }

    fun setHighlight(key: String, value: Boolean) {
        highlights.setHighlighted(key, value)
        send("highlight_items_data_type")
    }

    fun setGymHighlight(enabled: Boolean) = setHighlight("gym", enabled)

    fun getFeatureFlags(onResult: (Map<String, Boolean>) -> Unit) = onResult(highlights.getAllHighlights())

    fun setToolEnabled(key: String?, value: Boolean) {
        gymItems.setNew(key, value)
        send("gym_data_type")
    }

    // endregion

    // region Profile (the names are those ProfileViewModel calls; the comment names the field)

    private fun setProfile(write: UserPreferences.() -> Unit) {
        user.write()
        send("user_profile_data")
        // One save at a time, in order; each writes its change again (the reply before it stored the
        // server's copy and cleared the changed fields) and sends what changed since that one.
        profileSaves.submit { inBackground { user.write(); saveUser(api.updateProfile(user.buildDirtyProfile()).orFail()) } }
                .let { if (Looper.myLooper() != Looper.getMainLooper()) it.get() }
    }

    /** challenge_time */
    fun setPreferredTime(value: String) = setProfile { challengeTime = value }

    /** challenge_notification_enabled */
    fun setSoundEnabled(value: Boolean) = setProfile { isChallengeNotificationEnabled = value }

    /** community_notification_enabled */
    fun setDarkModeEnabled(value: Boolean) = setProfile { isCommunityNotificationEnabled = value }

    /** direct_notification_enabled */
    fun setProfileVisible(value: Boolean) = setProfile { isDirectNotificationEnabled = value }

    /** first_name */
    fun setUserName(value: String?) = setProfile { firstName = value }

    /** focus_of_the_day_notification_time */
    fun setReminderTime(value: String) = setProfile { focusOfTheDayNotificationTime = value }

    /** focus_of_the_day_notification_enabled */
    fun setLocationEnabled(value: Boolean) = setProfile { isFocusOfTheDayNotificationEnabled = value }

    /** last_name */
    fun setUserEmail(value: String?) = setProfile { lastName = value }

    /** other_notification_enabled */
    fun setProfileFlag(value: Boolean) = setProfile { isOtherNotificationEnabled = value }

    /** pod_notification_enabled */
    fun setProfileOption(value: Boolean) = setProfile { isPodNotificationEnabled = value }

    /** community_private_profile */
    fun setVibrationEnabled(value: Boolean) = setProfile { isCommunityPrivateProfile = value }

    /** reflection_notification_enabled */
    fun setProfileToggle(value: Boolean) = setProfile { isReflectionNotificationEnabled = value }

    /** reflection_time */
    fun setWorkoutTime(value: String) = setProfile { reflectionTime = value }

    /** debug_use_local_time */
    fun setFlag(value: Boolean) = setProfile { isDebugUseLocalTime = value }

    /** announcements_notification_enabled */
    fun setMetricUnits(value: Boolean) = setProfile { isAnnouncementsNotificationEnabled = value }

    /** bio */
    fun setGoal(value: String?) = setProfile { bio = value }

    /** web_site */
    fun setProfileName(value: String?) = setProfile { webSite = value }

    /** The picked avatar file, shown until the upload is done. */
    fun setProfileValue(path: String) {
        user.avatarLocal = path
        send("user_profile_data")
    }

    /** challenge_expiration_notification_enabled */
    fun setRemindersEnabled(value: Boolean) = setProfile { isChallengeExpirationNotificationEnabled = value }

    // endregion

    // region Avatar, assessment, saboteurs and powers

    /** The upload URL of the avatar asked for last, for uploadAvatar. */
    @Volatile
    private var avatarUploadUrl: String? = null

    /** Asks for a new avatar of this type: the reply carries the user id and the URL to upload to. */
    fun loadByType(type: String, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit, force: Boolean) {
        call(onResult, onError) { api.createNewAvatar(type).orFail().also { avatarUploadUrl = PostUtils.getAvatarUrl(it) } }
    }

    fun uploadAvatar(userId: String, file: File, type: String, onSuccess: () -> Unit, onError: (Throwable) -> Unit, force: Boolean) {
        call({ onSuccess() }, onError) { api.uploadFile(avatarUploadUrl.orFail(), file, type) }
    }

    fun updateAvatar(url: String?) {
        user.avatar = url
        user.avatarLocal = null
        sendCommunity("avatar_updated")
        send("user_profile_data")
    }

    fun fetchAssessmentByEmail(email: String, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        call(onResult, onError) { api.sendAssessmentEmail(email).orFail() }
    }

    /** Stores the saboteurs' descriptions. */
    fun refreshFeed(force: Boolean) = inBackground { store.saveSaboteurs(api.getSaboteurs().orFail()) }

    /** Answers only when that saboteur is stored (the saboteurs come with the startup work). */
    fun loadCategoryAsync(name: String, onResult: (JsonObject) -> Unit) = call({ it?.let(onResult) }, {}) { store.getSaboteur(name) }

    fun fetchContent(name: String, onResult: (JsonObject?) -> Unit) = call(onResult, {}) { store.getSpicValue(name) }

    /** Stores the powers as the server gave them (GET users/me/powers), in the store and the user's preferences. */
    private fun storePowers(powers: JsonObject?) = powers?.let { store.saveSpicValues(it); user.savePowers(it) }

    /** The powers by name (saboteur_buster and the sage powers), null before the first sync. */
    val allItems: Map<String, JsonObject?>?
        get() = read { spicValues }

    /** The powers held, none before the first sync. */
    fun getStatusMap(): Map<String, JsonObject> = allItems.orEmpty().filterValues { it != null }.mapValues { it.value.orFail() }

    /** One power, fresh from the server. */
    fun fetchItems(name: String, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) {
        call(onResult, onError) {
            storePowers(api.getPowers().orFail())
            store.getSpicValue(name)
        }
    }

    /** The gym's sections `{header, type, items}`; an item is new from when it is first seen unlocked until it is played. */
    fun fetchItems(force: Boolean, onResult: (JsonArray?) -> Unit) {
        call(onResult, {}) { api.getGym().orFail().also { gymItems(it).forEach(::markNew); store.saveGymLog(it); send("favorite_gym_data_type") } }
    }

    private fun markNew(item: JsonObject) {
        val id = PostUtils.getId(item)
        if (PostUtils.getLock(item) == null && gymItems.isLocked(id)) gymItems.run { setLocked(id, false); setNew(id, true) }
        item.addProperty("new", gymItems.isNew(id))
    }

    /** The sections' items, each with its section's header, mood (type) and colour (slot), as the favourites panel reads them. */
    private fun gymItems(gym: JsonArray): List<JsonObject> = gym.map { it.asJsonObject }.flatMap { section ->
        (PostUtils.getItems(section) ?: JsonArray()).mapIndexed { slot, e -> e.asJsonObject.apply {
            addProperty("header", section.getHeader()); addProperty("gym_mood", PostUtils.getType(section)); addProperty("gym_color", slot)
        } }
    }

    /** The user's favourite gym items, of the gym as last stored (none while no gym is stored: FavoriteGymSetView takes no null). */
    fun fetchAllGymsWithDefaults(onResult: (JsonArray?) -> Unit) {
        call(onResult, {}) {
            val ids = user.getFavoriteGymItems() ?: emptySet<String>()
            JsonArray().apply { gymItems(store.currentGym ?: JsonArray()).filter { PostUtils.getId(it) in ids }.forEach { add(it) } }
        }
    }

    private fun setFavorites(change: UserPreferences.() -> Unit) = setProfile {
        change()
        send("favorite_gym_data_type")
    }

    /** Removes a favourite (FavoriteViewModel.removeFavorite calls it). */
    fun addFavoriteGym(id: String) = setFavorites { removeFavoriteGymItem(id) }

    /** Adds a favourite (FavoriteViewModel.addFavorite calls it). */
    fun setFavoriteGym(id: String) = setFavorites { addFavoriteGymItem(id) }

    fun replaceFavoriteGym(oldId: String, newId: String) = setFavorites {
        removeFavoriteGymItem(oldId)
        addFavoriteGymItem(newId)
    }

    fun loadMaxLevel(onResult: (Int?) -> Unit) = onResult(user.completedChallengesCount)

    fun loadCompletedCount(onResult: (Int?) -> Unit) = onResult(settings.selfCommandChallengesCount)

    fun loadMuscleCount(level: Int, onResult: (Int?) -> Unit) = onResult(settings.getMuscleThreshold(level))

    /** The levels of a power (saboteur_buster or a sage power) from [level] on. */
    fun loadMuscleLevels(type: String, level: Int, onResult: (List<JsonObject>?) -> Unit) {
        val levels = if (type == "saboteur_buster") settings.saboteurBusterLevels else settings.sagePowersLevels
        onResult(levels?.drop(level)?.map { it.asJsonObject })
    }

    // endregion

    // region PQ reps, charge and muscle

    private val muscle: ExpressionFunction
        get() = ExpressionFunction(Function("f", settings.muscleFormula, "pq_reps"))

    fun loadDayCounter(day: String, onResult: (Int) -> Unit) = call(onResult, {}) { store.getRepsForDate(day) }

    fun loadCounter(onResult: (Int) -> Unit) = call(onResult, {}) { store.streak }

    fun getProgress(onResult: (Float?) -> Unit) = call(onResult, {}) { store.currentCharge }

    fun loadDailySummary(onResult: (PQMuscle) -> Unit) {
        call(onResult, {}) {
            val value = muscle(store.getTotalReps().toFloat())
            PQMuscle(value, settings.findLevelIndex(value.toInt()))
        }
    }

    /** The muscle over the days logged so far, against the maximum and the target reps a day. */
    fun loadMusclePlotData(onResult: (PQMusclePlotData) -> Unit) {
        call(onResult, {}) {
            val days = store.dailyReps.size
            val series = PointSeriesBuilder(days.toLong(), muscle)
            PQMusclePlotData(days, series(settings.maxRepsPerDay.toFloat()), series(settings.targetRepsPerDay.toFloat()),
                    series(if (days > 0) store.getTotalReps().toFloat() / days else 0f))
        }
    }

    fun loadAveragePerDay(onResult: (Float?) -> Unit) {
        call(onResult, {}) { store.dailyReps.size.takeIf { it > 0 }?.let { store.getTotalReps().toFloat() / it } }
    }

    /** The muscle that [reps] more reps add. */
    fun loadRepsDelta(reps: Int, onResult: (Float) -> Unit) {
        call(onResult, {}) {
            val total = store.getTotalReps().toFloat()
            muscle(total + reps) - muscle(total)
        }
    }

    /** Logs power points earned with a tool. */
    fun createEntryWithDefaults(uuid: String, type: String, time: Long, toolId: String, day: String, points: Int) {
        tools.setLastPowerPointsTime(toolId, time)
        inBackground {
            store.saveSaboteurLog(JsonArray().apply {
                add(JsonObject().apply {
                    jPut("uuid", uuid); jPut("type", type); jPut("tool_id", toolId)
                    jPut("timestamp", time); jPut("date", day); jPut("points", points)
                })
            }, false)
            upload()
            storePowers(api.getPowers())
            send("power_points_data_type")
        }
    }

    /** Logs PQ reps; [uuid] null makes a new log. */
    fun createSchedule(reps: Int, type: String, from: String?, date: String, uuid: String?, sync: Boolean) {
        inBackground {
            store.saveRepLog(JsonArray().apply {
                add(JsonObject().apply {
                    jPut("uuid", uuid ?: UUID.randomUUID().toString()); jPut("type", type); jPut("from", from)
                    jPut("rep_count", reps); jPut("timestamp", System.currentTimeMillis()); jPut("date", date)
                })
            })
            if (sync) upload()
            send("pq_log_data_type")
        }
    }

    fun createRecordWithDefaults(reps: Int, type: String, from: String, day: String) = createSchedule(reps, type, from, day, null, true)

    /** A pause day caught up with [target]. */
    fun linkRecordsWithDefaults(day: String, target: String) {
        inBackground {
            store.saveSkipLog(day, target, System.currentTimeMillis(), true)
            upload()
            send("schedule_data_type")
        }
    }

    // endregion

    // region Days

    /** Loads the day of [date] from the server and stores it; errors carry the server's codes. */
    fun deleteWithDefaults(date: String, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        call(onResult, onError) {
            val day = api.getDailyLog(date).orFail()
            store.saveDay(day)
            store.getDayDetails(date) ?: day
        }
    }

    /** The stored day of [date]. */
    fun getDay(date: String): JsonObject? = read { getDayDetails(date) }

    /** A challenge of the day done. */
    fun sendWithDefaults(id: String, date: String, reps: Int, target: Int, onDone: () -> Unit) {
        call({ onDone() }, { onDone() }) {
            store.markSnoozed(id, date)
            user.incrementCompletedChallenges()
            upload()
            send("challenges_data_type")
        }
    }

    /** The day's focus done. */
    fun fetchPostAsync(id: String, date: String, reps: Int, target: Int) = saveAsync(id, date)

    /** The day's focus (a type-1 media) played to its end. */
    fun saveAsync(mediaId: String, date: String) {
        inBackground {
            store.markCompleted(mediaId, date)
            upload()
        }
    }

    /** A challenge (a type-2 media) played to its end: the challenge is started. */
    fun syncAsync(mediaId: String, date: String) {
        inBackground {
            store.markPending(mediaId, date)
            upload()
        }
    }

    /** The answers of a reflection, as (question id, answer) pairs. */
    fun addPointList(reflectionId: String, date: String, answers: List<Pair<String, String>?>, pointListId: Int,
                     itemIds: List<String>?, compliant: Boolean) {
        inBackground {
            answers.filterNotNull().forEach { store.saveUserValue(it.first, date, it.second) }
            store.markAt(reflectionId, date, System.currentTimeMillis())
            upload()
            send("schedule_data_type")
        }
    }

    /**
     * The goal worksheet's questions (FormViewModel): the text answers of the latest stored end-of-week reflection,
     * each `{key: its day, label: its element's id, parent: {children: [{sub_items: [question]}]}}`, where a question is
     * the element with its answer (`user_value`), its step's `type`, its question's `title`, `editable`, and the
     * answer editor's `source` `{id, name}` (the element's id, its question's placeholder).
     */
    fun fetchGymsWithDefaults(onResult: (JsonArray?) -> Unit, onError: (Throwable) -> Unit) = call(onResult, onError) {
        val day = store.lastEndOfWeek
        val reflection = PostUtils.getDayReflection(day)
        JsonArray().apply {
            listOfNotNull(reflection, PostUtils.getNested(reflection)).flatMap { PostUtils.getChildren(it)?.toList().orEmpty() }
                .map { it.asJsonObject }.filter { PostUtils.getType(it) == "text_input" }.forEach { step ->
                    PostUtils.getAnswers(step)?.map { it.asJsonObject }?.forEach { element ->
                        val question = element.deepCopy().apply {
                            jPut("type", PostUtils.getType(step))
                            jPut("title", PostUtils.getQuestion(element).getTitle())
                            jPut("editable", true)
                            jPut("source", JsonObject().apply {
                                jPut("id", PostUtils.getId(element)); jPut("name", PostUtils.getQuestion(element).placeholderOf)
                            })
                        }
                        add(JsonObject().apply {
                            jPut("key", PostUtils.getDate(day)); jPut("label", PostUtils.getId(element))
                            jPut("parent", JsonObject().apply { jPut("children", listOf(JsonObject().apply { jPut("sub_items", listOf(question)) })) })
                        })
                    }
                }
        }
    }

    /**
     * A goal worksheet's edited answer (FormViewModel): [answer] to the questions `(element id, title)` of the
     * reflection of the day [date], stored and uploaded as the wizards' answers are.
     */
    fun saveReflection(answer: String, date: String, questions: List<Pair<String, String>?>, pointListId: Int,
                       itemIds: List<String>?, compliant: Boolean) {
        inBackground {
            PostUtils.getId(store.getDayDetails(date))?.let { dayId ->
                addPointList(dayId, date, questions.filterNotNull().map { it.first to answer }, pointListId, itemIds, compliant)
            }
        }
    }

    fun observeDayItems(date: String, dayId: String, index: Int, owner: LifecycleOwner, observer: Observer<JsonObject>) =
            store.observeElement(date, dayId, index, owner, Observer { it?.let(observer::onChanged) })

    fun observeDay(date: String, dayId: String, owner: LifecycleOwner, observer: Observer<JsonObject>) =
            store.observeFocus(date, dayId, owner, Observer { it?.let(observer::onChanged) })

    /** Each media item of the day (its focus and challenges), for the offline cache. */
    fun loadPostsByDate(date: String, onNext: (JsonObject?) -> Unit, onError: (Throwable) -> Unit, force: Boolean) {
        call({ day: JsonObject ->
            onNext(PostUtils.getDayFocus(day))
            PostUtils.getDayElements(day)?.forEach { onNext(it?.asJsonObject) }
        }, onError) { api.getDailyLog(date).orFail().also { store.saveDay(it) } }
    }

    /** The daily-focus days with their reflections, newest first (all reflections). */
    fun loadFeed(onResult: (JsonArray) -> Unit, onError: (Throwable) -> Unit, force: Boolean) {
        call(onResult, onError) { api.getDays().orFail() }
    }

    // endregion

    // region Modules

    fun fetchModule(moduleId: String, name: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit, force: Boolean) {
        call(onResult, onError) { api.getModuleOverview(moduleId, name).orFail() }
    }

    /** Starts a run of the module, titled [name]: the reply is the run's progress, with its id. */
    fun sendWithDefaults(moduleId: String, name: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        call(onResult, onError) { api.saveModuleProgress(moduleId, name).orFail() }
    }

    fun fetchModuleDetail(moduleId: String, version: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        call(onResult, onError) { api.getModuleWorksheetDetail(moduleId, version).orFail() }
    }

    fun fetchStepData(moduleId: String, stepId: String, data: String?, onResult: (JsonObject) -> Unit,
                      onError: (Throwable) -> Unit, force: Boolean) {
        call(onResult, onError) { api.getModuleStepDetail(moduleId, stepId, data).orFail() }
    }

    fun fetchStepDetails(moduleId: String, stepId: String, detail: String?, onResult: (JsonObject) -> Unit,
                         onError: (Throwable) -> Unit, force: Boolean) {
        call(onResult, onError) { api.getModuleStepSummaryDetail(moduleId, stepId, detail).orFail() }
    }

    fun fetchComponent(moduleId: String, stepId: String, componentId: String, extra: String?, onResult: (JsonObject) -> Unit,
                       onError: (Throwable) -> Unit, force: Boolean) {
        call(onResult, onError) { api.getModuleComponentDetail(moduleId, stepId, componentId, extra).orFail() }
    }

    fun saveProgress(moduleId: String, progressId: String, component: JsonObject, progress: JsonObject,
                     onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        call(onResult, onError) { api.saveProgress(moduleId, PostUtils.getId(component).orFail(), progressId, progress).orFail() }
    }

    // endregion

    // region Community

    /** Searches the community's users and groups. */
    fun sendPost(query: String?, page: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.exploreCommunity(query.orEmpty(), page).orFail() }

    fun fetchAllWithDefaults(onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getNotificationsSeen().orFail() }

    fun fetchComments(onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.markNotificationsSeen().orFail() }

    /** Deletes the post (the post screen's delete, through PostLoader); answers the deleted post, or an empty one. */
    fun loadPostAsync(postId: String, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            deletePost(postId, { onResult(it ?: JsonObject()) }, onError)

    fun updateWithDefaults(postId: String, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getPost(postId).orFail() }

    fun postWithDefaults(postId: String, page: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getCommentPage(postId, page).orFail() }

    fun fetchStatusWithDefaults(postId: String, liked: Boolean, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        call({ r: JsonObject -> sendCommunity("post_liked") { this.postId = postId; isLiked = liked }; onResult(r) }, onError) {
            api.setPostLiked(postId, liked).orFail()
        }
    }

    fun listWithDefaults(postId: String, commentId: String, liked: Boolean, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        call({ r: JsonObject ->
            sendCommunity("comment_liked") { this.postId = postId; this.commentId = commentId; isLiked = liked }
            onResult(r)
        }, onError) { api.setCommentLiked(postId, commentId, liked).orFail() }
    }

    fun updateRecordWithDefaults(postId: String, text: String, parentId: String?, onResult: (JsonObject) -> Unit,
                                 onError: (Throwable) -> Unit) {
        call({ r: JsonObject -> sendCommunity("comment_created") { this.postId = postId; comment = r }; onResult(r) }, onError) {
            api.replyToComment(postId, text, parentId).orFail()
        }
    }

    fun deleteComment(postId: String, commentId: String, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) {
        call({ r: JsonObject? -> sendCommunity("comment_deleted") { this.postId = postId; this.commentId = commentId }; onResult(r) },
                onError) { api.deleteComment(postId, commentId) }
    }

    fun deletePost(postId: String, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) {
        call({ r: JsonObject? -> sendCommunity("post_deleted") { this.postId = postId }; onResult(r) }, onError) { api.deletePost(postId) }
    }

    private fun posted(onResult: (JsonObject) -> Unit): (JsonObject) -> Unit = { r ->
        sendCommunity("post_created") { postId = PostUtils.getId(r) }
        onResult(r)
    }

    /** Changes a post's text and media. */
    fun syncPosts(postId: String, text: String, media: List<JsonObject>?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(posted(onResult), onError) { api.updatePost(postId, text, media.toArray()).orFail() }

    /** A new post in a group. */
    fun uploadEntries(groupId: String, text: String, media: List<JsonObject>?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(posted(onResult), onError) { api.createPost(groupId, text, media.toArray()).orFail() }

    /** A new post on the user's own feed. */
    fun uploadList(text: String, media: List<JsonObject>?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(posted(onResult), onError) { api.createPost(text, media.toArray()).orFail() }

    fun fetchPostForUser(page: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getCommunityGroups(page).orFail() }

    fun loadDataPage(page: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getCommunityNotifications(page).orFail() }

    fun loadItemAsync(page: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getCommunityFollowingPosts(page).orFail() }

    fun getList(page: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getCommunityTrendingPosts(page).orFail() }

    fun fetchUserList(urlPath: String?, callback: (JsonObject) -> Unit, errorCallback: (Throwable) -> Unit) =
            call(callback, errorCallback) { api.getCommunityNewPosts(urlPath).orFail() }

    /** The users the user follows, as one page. */
    fun loadQueryPage(page: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { JsonObject().apply { PostUtils.putData(this, api.getUserFollowing().orFail()) } }

    fun fetchByKeyWithDefaults(page: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getUserPendingFollowing(page).orFail() }

    fun getDetail(urlPath: String?, callback: (JsonObject) -> Unit, errorCallback: (Throwable) -> Unit) =
            call(callback, errorCallback) { api.getUserFollowersPage(urlPath).orFail() }

    fun loadPagesWithDefaults(userId: String, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getUserProfile(userId).orFail() }

    fun queryWithDefaults(userId: String, page: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getCommunityUserPosts(userId, page).orFail() }

    fun followUser(userId: String, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) {
        call({ r: JsonObject? -> sendCommunity("follow_user") { this.userId = userId }; onResult(r) }, onError) { api.followUser(userId) }
    }

    fun unfollowUser(userId: String, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) {
        call({ r: JsonObject? -> sendCommunity("unfollow_user") { this.userId = userId }; onResult(r) }, onError) { api.unfollowUser(userId) }
    }

    fun subscribeUser(userId: String, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) = followUser(userId, onResult, onError)

    fun unsubscribeUser(userId: String, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) = unfollowUser(userId, onResult, onError)

    /** Approves a follow request. */
    fun getWithDefaults(userId: String, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.approveFollower(userId) }

    /** Mutes a user's notifications, or turns them on again (the screens hand on "muted"). */
    fun fetchRecords(userId: String, muted: Boolean, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { if (muted) api.muteUser(userId) else api.unmuteUser(userId) }

    /** The groups the user follows, as one page. */
    fun loadFeed(onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { JsonObject().apply { PostUtils.putData(this, api.getFollowingGroups().orFail()) } }

    fun observeUser(groupId: String, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getGroup(groupId).orFail() }

    fun fetchPostAsync(groupId: String, page: String?, onResult: (JsonObject) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { api.getGroupPosts(groupId, page).orFail() }

    fun subscribeGroup(groupId: String, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) {
        call({ r: JsonObject? -> sendCommunity("follow_group") { this.groupId = groupId }; onResult(r) }, onError) { api.followGroup(groupId) }
    }

    fun unsubscribeGroup(groupId: String, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) {
        call({ r: JsonObject? -> sendCommunity("unfollow_group") { this.groupId = groupId }; onResult(r) }, onError) { api.unfollowGroup(groupId) }
    }

    /** Mutes a group's notifications, or turns them on again (the screens hand on "muted"). */
    fun fetchStateWithDefaults(groupId: String, muted: Boolean, onResult: (JsonObject?) -> Unit, onError: (Throwable) -> Unit) =
            call(onResult, onError) { if (muted) api.muteGroup(groupId) else api.unmuteGroup(groupId) }

    // endregion

    companion object {
        private val executor = Executors.newCachedThreadPool()
        private val profileSaves = Executors.newSingleThreadExecutor()
    }
}

/** The same provider under the name that view model helpers use. */
typealias DefaultDataProvider = PIDataProvider
