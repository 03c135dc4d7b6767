package com.zenrivel.mobile.data.local

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.room.Room
import c.b.c.i_2
import c.b.c.l
import c.b.c.o
import c.b.c.q
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.util.dayFormat
import com.zenrivel.mobile.util.formatDay
import com.zenrivel.mobile.util.isToday
import com.zenrivel.mobile.util.minutesSince
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DataRepository private constructor(context: Context) {
    private val database: PIDatabase = Room.databaseBuilder(
        context.applicationContext,
        PIDatabase::class.java,
        "pi_storage"
    ).fallbackToDestructiveMigration().build()

    private val settings = AppSettings.getInstance(context.applicationContext)

    private val dao = database.spicUtils
    private val sessionDao = database.spicRefs
    private val repDao = database.spicValues
    private val powerDao = database.spicVersionMap
    private val saboteurDao = database.spicTeams
    private val powerCardDao = database.spicMembers
    private val eventDao = database.spicJsonSources
    private val summaryDao = database.spicRefMap
    private val queueDao = database.spicData

    // Sum of the daily rep counts, each capped at the daily maximum
    fun getTotalReps(): Int {
        // For example, daily counts of 12 and 30 with a maximum of 20 give 12 + 20 = 32.
        return repDao.getRepCounts()
            .map { if (it > settings.getMaxDailyReps()) settings.getMaxDailyReps() else it }
            .sum()
    }

    fun getRepsForDate(date: String): Int {
        return repDao.countReps(date)
    }

    fun getSaboteur(name: String): o? {
        return powerDao.getSaboteur(name)?.value
    }

    val allSaboteurs: i_2
        get() {
            val list = i_2()
            for (saboteur in powerDao.getSaboteurs()) {
                list.v(saboteur.value)
            }
            return list
        }

    fun getSpicValue(name: String): o? {
        return powerCardDao.getSpicValue(name)?.spicJson
    }

    val spicValues: Map<String, o?>?
        get() {
            val all = powerCardDao.getSpicValues()
            // Returns null rather than an empty map when nothing is stored.
            if (all.isEmpty()) return null
            val map = HashMap<String, o?>()
            for (value in all) {
                map[value.name] = value.spicJson
            }
            return map
        }

    val daysJson: o
        get() {
            val json = o()
            for (day in dao.allDayRecords) {
                val entry = o()
                PostUtils.setDayId(entry, day.dayId)
                json.v(day.date, entry)
            }
            return json
        }

    val summary: SummaryRecord
        get() = summaryDao.getSummary() ?: SummaryRecord()

    val repLogCount: Int
        get() = repDao.countRepLogs()

    fun saveGymLog(gym: i_2) {
        eventDao.insertCatchUp(GymRecord(value = gym))
    }

    fun saveDays(days: ArrayList<ScheduledDay>) {
        dao.insertDayRecords(days)
    }

    fun isTodayScheduled(): Boolean {
        // Locale.US keeps the digits ASCII on any device locale. The date uses the device's
        // default time zone.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis()))
        return dao.getScheduledDay(today) != null
    }

    fun observeElement(
        date: String,
        dayId: String,
        index: Int,
        owner: LifecycleOwner,
        observer: Observer<o?>
    ) {
        Transformations.map(sessionDao.getElementByIndex(date, dayId, index)) { element ->
            element?.value?.also {
                PostUtils.setStarted(it, PostUtils.isStarted(it) || element.started > 0L)
                PostUtils.setCompleted(it, PostUtils.isCompleted(it) || element.completed > 0L)
            }
        }.observe(owner, observer)
    }

    fun observeFocus(date: String, dayId: String, owner: LifecycleOwner, observer: Observer<o?>) {
        Transformations.map(sessionDao.getDayByDate(date, dayId)) { focus ->
            focus?.value?.also {
                PostUtils.setStarted(it, PostUtils.isStarted(it) || focus.started > 0L)
                PostUtils.setCompleted(it, PostUtils.isCompleted(it) || focus.completed > 0L)
                // The focus JSON gets the day id written into it before it is emitted.
                PostUtils.setId(it, dayId)
            }
        }.observe(owner, observer)
    }

    fun removeRepLog(uuid: String) {
        repDao.deleteRepLog(uuid)
    }

    fun removeSaboteurLog(uuid: String) {
        saboteurDao.deleteLog(uuid)
    }

    fun markChecked(id: String, date: String) {
        dao.setDayStarted(id, date, System.currentTimeMillis())
    }

    fun markCompleted(id: String, date: String) {
        dao.setDayCompleted(id, date, System.currentTimeMillis())
    }

    fun markPending(id: String, date: String) {
        dao.setDayPending(id, date, System.currentTimeMillis())
    }

    fun markSnoozed(id: String, date: String) {
        dao.setDayPaused(id, date, System.currentTimeMillis())
    }

    fun markAt(id: String, date: String, elapsed: Long) {
        dao.setDayTimestamp(id, date, elapsed)
    }

    fun clearEntry(id: String, date: String) {
        dao.resetEntry(id, date)
    }

    fun saveDayRecord(value: o) {
        // The existing rows are cleared first, so at most one pause-day record remains after this
        // call.
        queueDao.clearData()
        queueDao.insertData(PauseDayData(value = value))
    }

    fun saveDay(day: o) {
        val dayFocus = PostUtils.getDayFocus(day)
        val elements = PostUtils.getDayElements(day)
        val reflection = PostUtils.getDayReflection(day)
        val date = PostUtils.getDate(day)
        val dayId = PostUtils.getId(day)
        // Nothing is stored unless the day carries both a date and an id.
        if (date != null && dayId != null) {
            dao.insertDayRecord(DayRecord(dayId, date, day))
            dao.insertFocus(FocusRecord(dayId, date, value = dayFocus))
            elements?.forEachIndexed { index, element ->
                val elementJson = element?.k()
                if (elementJson != null) {
                    val elementId = PostUtils.getId(elementJson)
                    if (elementId != null) {
                        dao.insertElement(
                            ElementRecord(
                                elementId, date, dayId, index,
                                if (PostUtils.isStarted(elementJson)) System.currentTimeMillis() else 0L,
                                if (PostUtils.isCompleted(elementJson)) System.currentTimeMillis() else 0L,
                                elementJson
                            )
                        )
                    }
                }
            }

            val answers = ArrayList<AnswerRecord>()

            // Collects one answer record per child of the given reflection element
            fun collectAnswers(element: l?, nested: Boolean) {
                val children = element?.k()?.D("elements")?.j()
                val parentId = element?.k()?.let { PostUtils.getId(it) }
                val type = element?.k()?.let { PostUtils.getType(it) }
                if (children != null) {
                    for (child in children) {
                        val childJson = child?.k()
                        if (childJson != null) {
                            val childId = PostUtils.getId(childJson)
                            // Children without an id, or whose parent has no id, are skipped.
                            if (childId != null && parentId != null) {
                                answers.add(
                                    AnswerRecord(
                                        childId, date, dayId, parentId, childJson,
                                        PostUtils.getUserValue(childJson),
                                        type ?: "text_input",
                                        nested = nested
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // Answers from the nested reflection are marked nested = true so they can be told
            // apart from top-level ones.
            PostUtils.getChildren(reflection)?.forEach { collectAnswers(it, false) }
            val nestedReflection = PostUtils.getNested(reflection)
            if (nestedReflection != null) {
                PostUtils.getChildren(nestedReflection)?.forEach { collectAnswers(it, true) }
            }
            // Answers are inserted after the reflection itself. They were collected in memory
            // first.
            dao.insertReflection(Reflection(dayId, date, value = reflection))
            for (answer in answers) {
                dao.insertAnswer(answer)
            }
        }
    }

    fun saveUserValue(id: String, date: String, userValue: String) {
        dao.updateDayEvent(id, date, userValue)
    }

    fun saveRepLog(log: i_2, synced: Boolean = false) {
        val logs = log.map { it.k() }.map { json ->
            val uuid = PostUtils.getUuid(json)
            if (uuid != null) {
                var charge = PostUtils.getCharge(json)
                if (charge == null) {
                    // No charge reported: derive it from the current charge, the reps done and the decay since
                    charge = (currentCharge ?: 0f) +
                        (PostUtils.getRepCount(json) ?: 0) * settings.getChargePerRep() -
                        settings.getChargeDecayRate() * minutesSince(PostUtils.getTimestamp(json) ?: 0L)
                    if (charge > 100f) {
                        charge = 100f
                    }
                }
                // An explicit date is used first. Otherwise the date comes from the timestamp, and
                // it stays null when neither is present.
                val date = PostUtils.getDate(json) ?: PostUtils.getTimestamp(json)?.formatDay()
                val repCount = json?.let { PostUtils.getRepCount(it) } ?: 0
                val timestamp = PostUtils.getTimestamp(json) ?: 0L
                val baseCharge = json?.let { PostUtils.getBaseCharge(it) } ?: 0f
                RepLog(uuid, json, date, repCount, timestamp, charge, baseCharge, synced)
            } else {
                // Logs without a uuid become null entries in the list passed to insertRepLogs.
                null
            }
        }
        repDao.insertRepLogs(logs)
    }

    fun saveNote(date: String, note: String?) {
        queueDao.appendCatchUp(PauseDay(date, note))
    }

    fun saveSagePowerLog(log: i_2) {
        val entries = log.map { it.k() }.map { json ->
            PostUtils.getUuid(json)?.let { LogRecord(it, json, false) }
        }
        dao.insertSagePowers(entries)
    }

    fun saveSkipLog(date: String, target: String, number: Long, flag: Boolean) {
        queueDao.insertCatchUp(CatchUp(date, target, number, flag))
    }

    fun saveSaboteurLog(log: i_2, synced: Boolean) {
        val entries = log.map { it.k() }.map { json ->
            PostUtils.getUuid(json)?.let { LogRecord(it, json, synced) }
        }
        saboteurDao.insertLogs(entries)
    }

    fun clearAll() {
        database.clearAllTables()
    }

    fun saveSaboteurs(saboteurs: i_2) {
        val records = ArrayList<SaboteurRecord?>()
        for (saboteur in saboteurs) {
            val json = saboteur.k()
            val name = json?.let { PostUtils.getName(it) }
            // Saboteurs without a name are passed on as null entries.
            records.add(if (name != null) SaboteurRecord(name, json) else null)
        }
        powerDao.insertSaboteurs(records)
    }

    fun clearChecked(id: String, date: String) {
        dao.clearDayStartedFlag(id, date)
    }

    fun saveSpicValues(powers: o) {
        val values = ArrayList<SpicValue>()
        // saboteur_buster is always written. The five sage entries are written only when the sage
        // powers object is present.
        values.add(SpicValue("saboteur_buster", PostUtils.getSaboteurBuster(powers)))
        val sagePowers = PostUtils.getSage(powers)?.let { PostUtils.getSagePowers(it) }?.k()
        if (sagePowers != null) {
            values.add(SpicValue("activate", sagePowers.B("activate")?.k()))
            values.add(SpicValue("navigate", sagePowers.B("navigate")?.k()))
            values.add(SpicValue("empathize", sagePowers.B("empathize")?.k()))
            values.add(SpicValue("innovate", sagePowers.B("innovate")?.k()))
            values.add(SpicValue("explore", sagePowers.B("explore")?.k()))
        }
        for (value in values) {
            powerCardDao.insertSpicValue(value)
        }
    }

    fun clearReflectionFlag(reflectionId: String, date: String) {
        dao.clearSagePowerDirtyFlag(reflectionId, date)
    }

    fun saveSummary(data: SummaryRecord): Long {
        return summaryDao.insertSummary(data)
    }

    fun clearStatus(id: String, date: String) {
        dao.clearDayDirtyFlag(id, date)
    }

    fun clearElementsFlag(id: String, date: String) {
        dao.clearElementsDirtyFlag(id, date)
    }

    fun getSkipLog(date: String, target: String): CatchUp? {
        return queueDao.getCatchUp(date, target)
    }

    fun getElement(id: String, date: String): ElementRecord? {
        return dao.getElement(id, date)
    }

    fun getDayDetails(date: String): o? {
        // Returns null when no day record exists for the date or the record holds no JSON.
        val dayRecord = dao.getDayRecord(date) ?: return null
        val day = dayRecord.value ?: return null
        val focusRecord = dao.getDayEvent(date, dayRecord.id)
        val dayFocus = focusRecord?.value
        if (dayFocus != null) {
            PostUtils.setId(dayFocus, dayRecord.id)
            // The flag is ORed with the stored timestamp, so a flag set in either place reads as
            // set. Reading never clears it.
            PostUtils.setStarted(dayFocus, PostUtils.isStarted(dayFocus) || focusRecord.started > 0L)
            PostUtils.setCompleted(dayFocus, PostUtils.isCompleted(dayFocus) || focusRecord.completed > 0L)
        }
        PostUtils.setDayFocus(day, dayFocus)
        val entries = dao.getDayEvents(date, dayRecord.id)
        var dayElements: i_2? = null
        // Without stored entries the day's elements are set to null rather than to an empty array.
        if (entries != null) {
            dayElements = i_2()
            for (r in entries) {
                val elementJson = r.value
                if (elementJson != null) {
                    PostUtils.setStarted(elementJson, PostUtils.isStarted(elementJson) || r.started > 0L)
                    PostUtils.setCompleted(elementJson, PostUtils.isCompleted(elementJson) || r.completed > 0L)
                }
                // Rows whose JSON is null are still appended, so positions in the array match the
                // rows.
                dayElements.v(elementJson)
            }
        }
        PostUtils.setDayElements(day, dayElements)

        // Restores the stored answers into the given reflection element
        fun fillAnswers(element: o?) {
            val answers = i_2()
            if (element != null) {
                val elementId = PostUtils.getId(element)
                if (elementId != null) {
                    val records = dao.getAnswers(date, elementId)
                    if (records != null) {
                        for (record in records) {
                            // With no type on the element, every record is skipped and the element
                            // gets an empty answers array.
                            val type = PostUtils.getType(element) ?: continue
                            // Records of any other type are dropped.
                            when (type) {
                                "text_input", "select" -> {
                                    val answer = record.value
                                    PostUtils.setUserValue(answer, record.userValue)
                                    answers.v(answer)
                                }

                                "multi_select" -> {
                                    val answer = record.value
                                    val userValue = record.userValue
                                    var value: l? = null
                                    if (userValue != null) {
                                        // The stored string for a multi-select answer is parsed as
                                        // an i_2.
                                        value = PostUtils.gson.i(userValue, i_2::class.java)
                                    }
                                    PostUtils.setAnswerValue(answer, value)
                                    answers.v(answer)
                                }

                                "audio" -> {
                                    val answer = record.value
                                    val userValue = record.userValue
                                    var value: l? = null
                                    if (userValue != null) {
                                        // The stored string for an audio answer is parsed as a q.
                                        value = PostUtils.gson.i(userValue, q::class.java)
                                    }
                                    PostUtils.setAnswerValue(answer, value)
                                    answers.v(answer)
                                }
                            }
                        }
                    }
                }
            }
            PostUtils.setAnswers(element, answers)
        }

        var dayReflection: o? = null
        // The reflection is looked up by the day's own id, which is the same id saveDay stores it
        // under.
        val reflectionId = PostUtils.getId(day)
        if (reflectionId != null) {
            val reflectionRecord = dao.getReflection(date, reflectionId)
            if (reflectionRecord != null) {
                val reflection = reflectionRecord.value
                if (reflection != null) {
                    PostUtils.setCompleted(
                        reflection,
                        PostUtils.isCompleted(reflection) || reflectionRecord.completed > 0L
                    )
                    PostUtils.setId(reflection, reflectionId)
                    PostUtils.getChildren(reflection)?.map { it.k() }?.forEach { fillAnswers(it) }
                    val refNested = PostUtils.getNested(reflection)
                    if (refNested != null) {
                        PostUtils.getChildren(refNested)?.map { it.k() }?.forEach { fillAnswers(it) }
                    }
                    dayReflection = reflection
                }
            }
        }
        PostUtils.setDayReflection(day, dayReflection)
        return day
    }

    fun getScheduledDayId(date: String): String? {
        return dao.getScheduledDay(date)?.dayId
    }

    val allPowerLogs: i_2
        get() {
            val list = i_2()
            for (log in repDao.getRepLogs()) {
                list.v(log.value)
            }
            return list
        }

    val skipLogs: Array<CatchUp>
        get() = queueDao.getDirtyCatchUps()

    val dirtyElements: Array<ElementRecord>
        get() = dao.getDirtyElements()

    fun getEntriesForDate(date: String): Array<AnswerRecord> {
        return dao.getDirtyElementsForDate(date)
    }

    val dirtyFocuses: Array<FocusRecord>
        get() = dao.getDirtyFocuses()

    val allSaboteurLogs: i_2
        get() {
            val list = i_2()
            for (log in saboteurDao.getLogs()) {
                list.v(log.value)
            }
            return list
        }

    val allDays: Array<Reflection>
        get() = dao.getDirtyReflections()

    fun getFocus(dayId: String, date: String): FocusRecord? {
        return dao.getDayEvent(date, dayId)
    }

    val currentGym: i_2?
        get() {
            return eventDao.getCatchUp()?.value
        }

    // Number of consecutive days, up to the latest, on which the target reps were reached
    val streak: Int
        get() {
            var lastDate = 0L
            var streak = 0
            for (dateAndReps in repDao.getDailyReps()) {
                // A day below target breaks the streak unless it is today, since today can still
                // reach the target. A qualifying day adds one only if it falls within 24 hours of
                // the previous row, otherwise the streak restarts at 1. For example, targets met
                // on days 1 and 2 and missed so far today give 2, while a one-day gap before the
                // last qualifying day gives 1.
                val dateMs = dayFormat.parse(dateAndReps.date).time
                if (dateAndReps.reps >= settings.getTargetRepsPerDay()) {
                    streak = if (lastDate != 0L && (dateMs - lastDate) <= 24 * 60 * 60 * 1000L) streak + 1 else 1
                } else {
                    val date = dateAndReps.date
                    if (date == null || !date.isToday()) {
                        streak = 0
                    }
                }
                // Set for every row, including days below target, so each qualifying day is
                // compared with the row just before it.
                lastDate = dateMs
            }
            return streak
        }

    // Charge of the latest rep log after decay, never below zero; null without any log
    val currentCharge: Float?
        get() {
            val last = repDao.getLatestRepLog() ?: return null
            // For example, a charge of 50 with a decay of 0.5 per minute, read 30 minutes later,
            // gives 35.
            val charge = last.charge - settings.getChargeDecayRate() * minutesSince(last.timestamp)
            // Zero and negative results both come out as 0f, so a non-null value is never below
            // zero.
            return charge.takeIf { it > 0 } ?: 0f
        }

    val dailyReps: List<DateAndReps>
        get() = repDao.getDailyReps()

    fun getPauseDay(date: String): o? {
        val data = queueDao.getData()?.value ?: return null
        // The note for the given date is attached to the single stored pause-day data. It is null
        // when that date has no note.
        PostUtils.setNote(data, queueDao.getNote(date)?.note)
        return data
    }

    companion object {
        private var instance: DataRepository? = null

        fun obtain(context: Context): DataRepository {
            // The class lock ensures that only one instance is built even when several threads
            // call at once.
            synchronized(DataRepository::class) {
                if (instance == null) {
                    instance = DataRepository(context)
                }
                return instance ?: throw RuntimeException()
            }
        }
    }
}
