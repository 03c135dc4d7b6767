/*
 * Keeps the app's day plans, rep logs, saboteur and sage power data in one Room database, turning
 * Gson JSON from callers into rows and rows back into JSON. saveDay splits a day payload into a
 * day row, a focus row, one challenge row per element and answer rows per reflection question, and
 * getDayDetails joins them back into one object. Writes of local changes set a dirty flag. The
 * dirty getters list what is still unsent, and the clear and mark-synced methods reset the flag
 * once it has gone. Rep logs also feed a charge that decays by the minute and a daily streak, both
 * tuned by AppSettings.
 */
package com.zenrivel.mobile.data.local

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.room.Room
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.util.dayFormat
import com.zenrivel.mobile.util.formatDay
import com.zenrivel.mobile.util.isToday
import com.zenrivel.mobile.util.minutesSince
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A single instance is shared through obtain. Most DAO calls here are blocking, so callers run
 * them off the main thread, which a Room build without allowMainThreadQueries requires.
 */
class DataRepository private constructor(context: Context) {
    /**
     * With destructive fallback, a schema version change that has no migration drops and recreates
     * the tables, so all local rows, dirty ones included, are lost.
     */
    private val database: PIDatabase = Room.databaseBuilder(
        context.applicationContext,
        PIDatabase::class.java,
        "pi_storage"
    ).fallbackToDestructiveMigration().build()

    /**
     * Supplies the rep cap and target and the charge gained per rep and lost per minute used
     * below.
     */
    private val settings = AppSettings.getInstance(context.applicationContext)

    /**
     * The field names do not match their getters; the calls below show the roles. dao serves
     * scheduled days, day records, focus, challenges, reflections and answers. sessionDao serves
     * live challenge and focus queries, and queueDao serves catch-up, pause and single catch-up
     * data rows.
     */
    private val dao = database.getChallengeDao()
    private val sessionDao = database.getCatchUpDao()
    private val repDao = database.getSagePowerDao()
    private val powerDao = database.getSaboteurListDao()
    private val saboteurDao = database.getScheduledDaySaboteurDao()
    private val powerCardDao = database.getSagePowerListDao()
    private val eventDao = database.getSaboteurDao()
    private val summaryDao = database.getDayDao()
    private val queueDao = database.getCatchUpDataDao()

    // Sum of the daily rep counts, each capped at the daily maximum
    fun getTotalReps(): Int {
        // Example: with a cap of 10 and stored counts 4, 12 and 10, the sum is 4 + 10 + 10 = 24.
        return repDao.getPqRepValues()
            .map { if (it > settings.maxRepsPerDay) settings.maxRepsPerDay else it }
            .sum()
    }

    fun getRepsForDate(date: String): Int {
        return repDao.countReps(date)
    }

    fun getSaboteur(name: String): JsonObject? {
        return powerDao.findByName(name)?.value
    }

    val allSaboteurs: JsonArray
        get() {
            val list = JsonArray()
            for (saboteur in powerDao.getAll()) {
                list.add(saboteur.value)
            }
            return list
        }

    fun getSpicValue(name: String): JsonObject? {
        return powerCardDao.findByName(name)?.value
    }

    /**
     * Returns null when nothing is stored at all, not an empty map. If two rows share a name, the
     * later one in the DAO's order wins.
     */
    val spicValues: Map<String, JsonObject?>?
        get() {
            val all = powerCardDao.getAll()
            if (all.isEmpty()) return null
            val map = HashMap<String, JsonObject?>()
            for (value in all) {
                map[value.name] = value.value
            }
            return map
        }

    /**
     * Keyed by date, and each entry holds only the day id taken from the log's type column. Two
     * logs on one date leave the later one.
     */
    val daysJson: JsonObject
        get() {
            val json = JsonObject()
            for (day in dao.getChallengeLogs()) {
                val entry = JsonObject()
                PostUtils.setDayId(entry, day.type)
                json.add(day.date, entry)
            }
            return json
        }

    /**
     * Falls back to a default SyncData when no row exists, so callers never get null.
     */
    val summary: SyncData
        get() = summaryDao.getAll() ?: SyncData()

    val repLogCount: Int
        get() = repDao.countPqLogs()

    fun saveGymLog(gym: JsonArray) {
        eventDao.insertGym(Gym(value = gym))
    }

    fun saveDays(days: ArrayList<ScheduledDay>) {
        dao.insertChallengeLogs(days)
    }

    fun isTodayScheduled(): Boolean {
        // SimpleDateFormat uses the device's default time zone, so "today" is the local calendar
        // day. Locale.US keeps the digits ASCII to match stored date keys.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis()))
        return dao.getChallengeLog(today) != null
    }

    /**
     * The observer gets the row's JSON with its started and completed flags merged from the stored
     * timestamps, or null when there is no row. The observation ends with the owner's lifecycle.
     */
    fun observeElement(
        date: String,
        dayId: String,
        index: Int,
        owner: LifecycleOwner,
        observer: Observer<JsonObject?>
    ) {
        // The map runs on each emission. A flag is set true if either the JSON already says so or
        // the matching timestamp is positive, so the merge never clears a flag.
        Transformations.map(sessionDao.getChallengeLive(date, dayId, index)) { element ->
            element?.value?.also {
                PostUtils.setStarted(it, PostUtils.isStarted(it) || element.startedAt > 0L)
                PostUtils.setCompleted(it, PostUtils.isCompleted(it) || element.completedAt > 0L)
            }
        }.observe(owner, observer)
    }

    /**
     * Same merge as observeElement for the day's focus. The id is also set to dayId, because focus
     * rows are stored only under the day's id.
     */
    fun observeFocus(date: String, dayId: String, owner: LifecycleOwner, observer: Observer<JsonObject?>) {
        Transformations.map(sessionDao.getFocusLive(date, dayId)) { focus ->
            focus?.value?.also {
                PostUtils.setStarted(it, PostUtils.isStarted(it) || focus.startedAt > 0L)
                PostUtils.setCompleted(it, PostUtils.isCompleted(it) || focus.completedAt > 0L)
                PostUtils.setId(it, dayId)
            }
        }.observe(owner, observer)
    }

    fun removeRepLog(uuid: String) {
        repDao.deleteRepLog(uuid)
    }

    fun removeSaboteurLog(uuid: String) {
        saboteurDao.deletePowerPoints(uuid)
    }

    /**
     * Stamps the focus of that day as started now. The DAO is given the date first.
     */
    fun markChecked(id: String, date: String) {
        dao.setFocusStarted(date, id, System.currentTimeMillis())
    }

    fun markCompleted(id: String, date: String) {
        dao.setFocusCompleted(date, id, System.currentTimeMillis())
    }

    /**
     * Rewrites only the one challenge row, with startedAt set to now and marked dirty so it shows
     * in dirtyElements. If no row matches, nothing happens.
     */
    fun markPending(id: String, date: String) {
        challengeOf(id, date)?.let { dao.insertChallenge(it.copy(startedAt = System.currentTimeMillis(), dirty = true)) }
    }

    /** The DAO's challenge queries go by the day (every position), so a challenge's [id] stands for its date's day there. */
    private fun dayOf(date: String, id: String) = dao.getDayRecord(date)?.id ?: id

    /** The row of challenge [id] on [date], written back by itself: the DAO's challenge updates set every challenge of the day. */
    private fun challengeOf(id: String, date: String) = dao.getChallenges(date, dayOf(date, id)).firstOrNull { it.id == id }

    /**
     * Like markPending, but it stamps completedAt.
     */
    fun markSnoozed(id: String, date: String) {
        challengeOf(id, date)?.let { dao.insertChallenge(it.copy(completedAt = System.currentTimeMillis(), dirty = true)) }
    }

    /**
     * The elapsed value is passed through as given; how it is stored depends on the DAO.
     */
    fun markAt(id: String, date: String, elapsed: Long) {
        dao.setReflectionCompleted(date, id, elapsed)
    }

    fun clearEntry(id: String, date: String) {
        dao.setReflectionDirty(date, id)
    }

    /**
     * The table is emptied first, so at most one catch-up data row exists. getPauseDay reads that
     * row.
     */
    fun saveDayRecord(value: JsonObject) {
        queueDao.clearData()
        queueDao.insertCatchUpData(CatchUpData(value = value))
    }

    /**
     * Nothing is stored unless the day carries both a date and an id. Rows are keyed by that pair,
     * so saving the same day again writes to the same keys.
     */
    fun saveDay(day: JsonObject) {
        val dayFocus = PostUtils.getDayFocus(day)
        val elements = PostUtils.getDayElements(day)
        val reflection = PostUtils.getDayReflection(day)
        val date = PostUtils.getDate(day)
        val dayId = PostUtils.getId(day)
        if (date != null && dayId != null) {
            // The full day JSON is kept. getDayDetails later replaces its focus, elements and
            // reflection with the values rebuilt from the separate rows.
            dao.insertStep(Day(dayId, date, day))
            dao.insertFocus(Focus(dayId, date, value = dayFocus))
            // The array position becomes the challenge index that observeElement looks rows up by.
            // Elements without an id are skipped, but the index still counts them.
            elements?.forEachIndexed { index, element ->
                val elementJson = element?.asJsonObject
                if (elementJson != null) {
                    val elementId = PostUtils.getId(elementJson)
                    if (elementId != null) {
                        // A started or completed flag in the JSON becomes the current time, and an
                        // unset flag becomes 0L. The flags can later be merged back from these
                        // timestamps.
                        dao.insertChallenge(
                            Challenge(
                                elementId, date, dayId, index,
                                if (PostUtils.isStarted(elementJson)) System.currentTimeMillis() else 0L,
                                if (PostUtils.isCompleted(elementJson)) System.currentTimeMillis() else 0L,
                                elementJson
                            )
                        )
                    }
                }
            }

            // Filled by collectAnswers first, then written after the reflection row.
            val answers = ArrayList<Element>()

            // Collects one answer record per child of the given reflection element
            fun collectAnswers(element: JsonElement?, nested: Boolean) {
                // Each child of the reflection holds its questions under "elements". Every answer
                // takes the parent's id and the parent's type, or "text_input" when the parent has
                // none.
                val children = element?.asJsonObject?.getAsJsonArray("elements")?.asJsonArray
                val parentId = element?.asJsonObject?.let { PostUtils.getId(it) }
                val type = element?.asJsonObject?.let { PostUtils.getType(it) }
                if (children != null) {
                    for (child in children) {
                        val childJson = child?.asJsonObject
                        if (childJson != null) {
                            val childId = PostUtils.getId(childJson)
                            // Questions with no id, or whose parent has no id, are dropped.
                            if (childId != null && parentId != null) {
                                answers.add(
                                    Element(
                                        childId, date, dayId, parentId, childJson,
                                        PostUtils.getUserValue(childJson),
                                        type ?: "text_input",
                                        survey = nested
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // Top-level questions are stored with survey false; those under the nested reflection
            // get survey true.
            PostUtils.getChildren(reflection)?.forEach { collectAnswers(it, false) }
            val nestedReflection = PostUtils.getNested(reflection)
            if (nestedReflection != null) {
                PostUtils.getChildren(nestedReflection)?.forEach { collectAnswers(it, true) }
            }
            // The reflection is stored under the day's id, which is how getDayDetails finds it
            // again.
            dao.insertReflection(Reflection(dayId, date, value = reflection))
            for (answer in answers) {
                dao.insertElement(answer)
            }
        }
    }

    /**
     * The text must suit the question type as getDayDetails reads it: JSON array text for
     * multi_select and JSON primitive text for audio.
     */
    fun saveUserValue(id: String, date: String, userValue: String) {
        dao.updateElement(date, id, userValue)
    }

    /**
     * Entries without a uuid are dropped. Rows are dirty unless synced is true, so server-sent
     * logs do not come back through allPowerLogs.
     */
    fun saveRepLog(log: JsonArray, synced: Boolean = false) {
        val logs = log.map { it.asJsonObject }.map { json ->
            val uuid = PostUtils.getUuid(json)
            if (uuid != null) {
                var charge = PostUtils.getCharge(json)
                // currentCharge reads the latest stored log, and the batch is inserted only after
                // the whole map, so every entry in one batch is based on the same stored log.
                // Example: stored charge 50, 3 reps at 5 each, a drain of 0.5 per minute and 10
                // minutes gives 50 + 15 - 5 = 60.
                if (charge == null) {
                    // No charge reported: derive it from the current charge, the reps done and the decay since
                    charge = (currentCharge ?: 0f) +
                        (PostUtils.getRepCount(json) ?: 0) * settings.chargePerRep -
                        settings.chargeDrainPerMinute * minutesSince(PostUtils.getTimestamp(json) ?: 0L)
                    if (charge > 100f) {
                        charge = 100f
                    }
                }
                // The date falls back to the timestamp's formatted day, and it stays null when
                // both are missing.
                val date = PostUtils.getDate(json) ?: PostUtils.getTimestamp(json)?.formatDay()
                val repCount = json?.let { PostUtils.getRepCount(it) } ?: 0
                val timestamp = PostUtils.getTimestamp(json) ?: 0L
                val baseCharge = json?.let { PostUtils.getBaseCharge(it) } ?: 0f
                PQRecord(uuid, json, date, repCount, timestamp, charge, baseCharge, !synced)
            } else {
                // Logs without a uuid are left out.
                null
            }
        }
        repDao.insertPqLogs(logs.filterNotNullTo(ArrayList()))
    }

    /** Marks the stored rep logs that [sent] names synced; their charge was counted when they were logged. */
    fun markRepLogsSynced(sent: JsonArray) {
        // Only rows that are still dirty and named by uuid are rewritten, with their charge and
        // other fields unchanged. Uuids that are not stored or already clean are ignored.
        val uuids = sent.mapNotNull { PostUtils.getUuid(it.asJsonObject) }
        repDao.insertPqLogs(repDao.getDirtyPqLog().filter { it.uuid in uuids }.mapTo(ArrayList()) { it.copy(dirty = false) })
    }

    fun saveNote(date: String, note: String?) {
        // getPauseDay later reads this row back by date.
        queueDao.updateCatchUp(PauseDay(date, note))
    }

    fun saveSagePowerLog(log: JsonArray) {
        // Entries without a uuid are dropped. The last argument is fixed true here, while
        // saveSaboteurLog passes !synced.
        val entries = log.map { it.asJsonObject }.map { json ->
            PostUtils.getUuid(json)?.let { PowerPointsRecord(it, json, true) }
        }
        dao.insertPowerPoints(entries.filterNotNullTo(ArrayList()))
    }

    fun saveSkipLog(date: String, target: String, number: Long, flag: Boolean) {
        // Rows written here appear in skipLogs while they are dirty, and getSkipLog finds them by
        // date and target.
        queueDao.insertCatchUp(CatchUp(date, target, number, flag))
    }

    fun saveSaboteurLog(log: JsonArray, synced: Boolean) {
        val entries = log.map { it.asJsonObject }.map { json ->
            PostUtils.getUuid(json)?.let { PowerPointsRecord(it, json, !synced) }
        }
        saboteurDao.insertPowerPoints(entries.filterNotNullTo(ArrayList()))
    }

    fun clearAll() {
        // Deletes the rows of every table but keeps the schema and this instance, so the
        // repository stays usable afterwards.
        database.clearAllTables()
    }

    fun saveSaboteurs(saboteurs: JsonArray) {
        val records = ArrayList<Saboteur>()
        for (saboteur in saboteurs) {
            val json = saboteur.asJsonObject
            // Rows are keyed by name, which getSaboteur looks up.
            val name = json?.let { PostUtils.getName(it) }
            // Saboteurs without a name are left out.
            if (name != null) records.add(Saboteur(name, json))
        }
        powerDao.insertAll(records)
    }

    fun clearChecked(id: String, date: String) {
        dao.clearFocusDirtyFlag(date, id)
    }

    /**
     * saboteur_buster is always written, even with a null value. The five sage powers are written
     * only when the sage powers object exists, and a missing key is stored with a null value.
     * getSpicValue and spicValues read them back under the same names.
     */
    fun saveSpicValues(powers: JsonObject) {
        val values = ArrayList<SagePower>()
        values.add(SagePower("saboteur_buster", PostUtils.getSaboteurBuster(powers)))
        val sagePowers = PostUtils.getSage(powers)?.let { PostUtils.getSagePowers(it) }?.asJsonObject
        if (sagePowers != null) {
            values.add(SagePower("activate", sagePowers.get("activate")?.asJsonObject))
            values.add(SagePower("navigate", sagePowers.get("navigate")?.asJsonObject))
            values.add(SagePower("empathize", sagePowers.get("empathize")?.asJsonObject))
            values.add(SagePower("innovate", sagePowers.get("innovate")?.asJsonObject))
            values.add(SagePower("explore", sagePowers.get("explore")?.asJsonObject))
        }
        for (value in values) {
            powerCardDao.insert(value)
        }
    }

    fun clearReflectionFlag(reflectionId: String, date: String) {
        dao.clearReflectionDirtyFlag(date, reflectionId)
    }

    fun saveSummary(data: SyncData): Long {
        // Returns the id Room assigns to the inserted row.
        return summaryDao.insert(data)
    }

    fun clearStatus(id: String, date: String) {
        // Clears only the dirty flag of that one row and keeps its timestamps, which removes it
        // from dirtyElements.
        challengeOf(id, date)?.let { dao.insertChallenge(it.copy(dirty = false)) }
    }

    fun clearElementsFlag(id: String, date: String) {
        dao.clearElementsDirtyFlag(date, id)
    }

    fun getSkipLog(date: String, target: String): CatchUp? {
        return queueDao.findCatchUp(date, target)
    }

    fun getElement(id: String, date: String): Challenge? {
        return dao.getChallenge(date, id)
    }

    /**
     * Returns null when the date has no day record or the record has no JSON. Otherwise it returns
     * the stored day with its focus, elements and reflection replaced by the stored rows.
     */
    fun getDayDetails(date: String): JsonObject? {
        val dayRecord = dao.getDayRecord(date) ?: return null
        val day = dayRecord.value ?: return null
        val focusRecord = dao.getFocus(date, dayRecord.id)
        val dayFocus = focusRecord?.value
        if (dayFocus != null) {
            PostUtils.setId(dayFocus, dayRecord.id)
            PostUtils.setStarted(dayFocus, PostUtils.isStarted(dayFocus) || focusRecord.startedAt > 0L)
            PostUtils.setCompleted(dayFocus, PostUtils.isCompleted(dayFocus) || focusRecord.completedAt > 0L)
        }
        PostUtils.setDayFocus(day, dayFocus)
        // Challenges are added in the DAO's order with flags merged. A query result of null leaves
        // the day's elements set to null rather than empty.
        val entries = dao.getChallenges(date, dayRecord.id)
        var dayElements: JsonArray? = null
        if (entries != null) {
            dayElements = JsonArray()
            for (r in entries) {
                val elementJson = r.value
                if (elementJson != null) {
                    PostUtils.setStarted(elementJson, PostUtils.isStarted(elementJson) || r.startedAt > 0L)
                    PostUtils.setCompleted(elementJson, PostUtils.isCompleted(elementJson) || r.completedAt > 0L)
                }
                dayElements.add(elementJson)
            }
        }
        PostUtils.setDayElements(day, dayElements)

        // Restores the stored answers into the given reflection element
        fun fillAnswers(element: JsonObject?) {
            val answers = JsonArray()
            if (element != null) {
                val elementId = PostUtils.getId(element)
                if (elementId != null) {
                    val records = dao.getAnswers(date, elementId)
                    if (records != null) {
                        for (record in records) {
                            val type = PostUtils.getType(element) ?: continue
                            when (type) {
                                "text_input", "select" -> {
                                    val answer = record.value
                                    PostUtils.setUserValue(answer, record.userValue)
                                    answers.add(answer)
                                }

                                "multi_select" -> {
                                    val answer = record.value
                                    val userValue = record.userValue
                                    var value: JsonElement? = null
                                    if (userValue != null) {
                                        // The stored string for a multi-select answer is parsed as
                                        // a JsonArray.
                                        value = PostUtils.gson.fromJson(userValue, JsonArray::class.java)
                                    }
                                    PostUtils.setAnswerValue(answer, value)
                                    answers.add(answer)
                                }

                                "audio" -> {
                                    val answer = record.value
                                    val userValue = record.userValue
                                    var value: JsonElement? = null
                                    if (userValue != null) {
                                        // The stored string for an audio answer is parsed as a JsonPrimitive.
                                        value = PostUtils.gson.fromJson(userValue, JsonPrimitive::class.java)
                                    }
                                    PostUtils.setAnswerValue(answer, value)
                                    answers.add(answer)
                                }
                            }
                        }
                    }
                }
            }
            PostUtils.setAnswers(element, answers)
        }

        // The reflection id is the day's own id, because saveDay stored the reflection under it.
        // Only the completed flag is merged here, not started.
        var dayReflection: JsonObject? = null
        val reflectionId = PostUtils.getId(day)
        if (reflectionId != null) {
            val reflectionRecord = dao.getReflection(date, reflectionId)
            if (reflectionRecord != null) {
                val reflection = reflectionRecord.value
                if (reflection != null) {
                    PostUtils.setCompleted(
                        reflection,
                        PostUtils.isCompleted(reflection) || reflectionRecord.completedAt > 0L
                    )
                    PostUtils.setId(reflection, reflectionId)
                    PostUtils.getChildren(reflection)?.map { it.asJsonObject }?.forEach { fillAnswers(it) }
                    val refNested = PostUtils.getNested(reflection)
                    if (refNested != null) {
                        PostUtils.getChildren(refNested)?.map { it.asJsonObject }?.forEach { fillAnswers(it) }
                    }
                    dayReflection = reflection
                }
            }
        }
        PostUtils.setDayReflection(day, dayReflection)
        return day
    }

    /** The latest stored end-of-week day, with its reflection's answers as getDayDetails gives them. */
    val lastEndOfWeek: JsonObject?
        get() = dao.getDayRecords().firstOrNull { PostUtils.getType(it.value) == "end_of_week" }?.let { getDayDetails(it.date) }

    fun getScheduledDayId(date: String): String? {
        // The scheduled day's type column holds the day id, as in daysJson.
        return dao.getChallengeLog(date)?.type
    }

    /**
     * Despite the name, it holds only rep logs still dirty. markRepLogsSynced removes them from
     * this list.
     */
    val allPowerLogs: JsonArray
        get() {
            val list = JsonArray()
            for (log in repDao.getDirtyPqLog()) {
                list.add(log.value)
            }
            return list
        }

    val skipLogs: Array<CatchUp>
        get() = queueDao.getDirtyCatchUp()

    val dirtyElements: Array<Challenge>
        get() = dao.getDirtyChallenges()

    fun getEntriesForDate(date: String): Array<Element> {
        // Only the answers of that date still marked dirty.
        return dao.getDirtyElements(date)
    }

    val dirtyFocuses: Array<Focus>
        get() = dao.getDirtyFocuses()

    val allSaboteurLogs: JsonArray
        get() {
            val list = JsonArray()
            for (log in saboteurDao.getDirtyPowerPointsLog()) {
                list.add(log.value)
            }
            return list
        }

    /**
     * Only reflections still dirty.
     */
    val allDays: Array<Reflection>
        get() = dao.getDirtyReflections()

    fun getFocus(dayId: String, date: String): Focus? {
        // The DAO takes the date before the day id.
        return dao.getFocus(date, dayId)
    }

    val currentGym: JsonArray?
        get() {
            return eventDao.getGym()?.value
        }

    // Number of consecutive days, up to the latest, on which the target reps were reached
    val streak: Int
        get() {
            var lastDate = 0L
            var streak = 0
            for (dateAndReps in repDao.getPqRepsAndDates()) {
                // The shared formatter is locked because SimpleDateFormat is not thread-safe. A
                // missing date counts as 0 ms.
                val dateMs = dateAndReps.date?.let { synchronized(dayFormat) { dayFormat.parse(it) }?.time } ?: 0L
                if (dateAndReps.pqReps >= settings.targetRepsPerDay) {
                    streak = if (lastDate != 0L && (dateMs - lastDate) <= 24 * 60 * 60 * 1000L) streak + 1 else 1
                } else {
                    val date = dateAndReps.date
                    if (date == null || !date.isToday()) {
                        streak = 0
                    }
                }
                lastDate = dateMs
            }
            return streak
        }

    // Charge of the latest rep log after decay, never below zero; null without any log
    val currentCharge: Float?
        get() {
            // Example: a stored charge of 80 with a drain of 0.5 per minute gives 65 after 30
            // minutes. After 200 minutes it gives -20, which becomes 0.
            val last = repDao.getLatestPqLog() ?: return null
            val charge = last.pqCharge - settings.chargeDrainPerMinute * minutesSince(last.dateMs)
            return charge.takeIf { it > 0 } ?: 0f
        }

    val dailyReps: List<PQRepsAndDate>
        get() = repDao.getPqRepsAndDates()

    fun getPauseDay(date: String): JsonObject? {
        // Returns the one row saveDayRecord left, with its note set from the pause row for date,
        // or null when that date has none.
        val data = queueDao.getCatchUpData()?.value ?: return null
        PostUtils.setNote(data, queueDao.findByName(date)?.nextDay)
        return data
    }

    companion object {
        private var instance: DataRepository? = null

        /**
         * Locked on the class, so the first caller creates the only instance. Later contexts are
         * ignored, and only the application context is kept.
         */
        fun obtain(context: Context): DataRepository {
            synchronized(DataRepository::class) {
                if (instance == null) {
                    instance = DataRepository(context)
                }
                return instance ?: throw RuntimeException()
            }
        }
    }
}
