/*
 * Checks the Room-backed local DataRepository directly. It covers how a server day is split into
 * rows and rebuilt by getDayDetails, and how rep, saboteur, sage-power, skip and pause records are
 * saved and summed. It also covers which rows are listed as dirty for upload, and how the muscle
 * curve is sampled from the formula in AppSettings. Every store call goes through offMain on a
 * fresh single-thread executor, and @Before empties all tables because obtain returns one shared
 * instance.
 */
package com.zenrivel.mobile.data.local

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.repository.ExpressionFunction
import com.zenrivel.mobile.repository.PointSeriesBuilder
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.util.formatDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mariuszgromada.math.mxparser.Function
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DataRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One fixed date is used in every test, so saved rows and the lookups that follow meet on the
     * same key.
     */
    private val date = "2020-03-02"

    // Room refuses queries on the main thread, so each test runs on a worker, as the app's callers do.
    private fun <T> offMain(block: DataRepository.() -> T): T =
        Executors.newSingleThreadExecutor().submit<T> { DataRepository.obtain(context).block() }.get()

    /**
     * Gson's fromJson reads leniently, so the fixtures can use unquoted keys and single quotes.
     */
    private fun json(text: String) = PostUtils.gson.fromJson(text, JsonObject::class.java)
    private fun array(text: String) = PostUtils.gson.fromJson(text, JsonArray::class.java)
    /**
     * Returns raw epoch milliseconds, not a formatted day; callers format it where they need a
     * date key.
     */
    private fun daysAgo(days: Int) = System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L

    // The store is one instance per process, so each test starts from empty tables.
    @Before
    fun clear() = offMain { clearAll() }

    /**
     * A server day d1 with a focus, two elements (only c1 started), two reflection questions, and
     * a nested question whose answer already carries the user value kept.
     */
    private fun DataRepository.saveServerDay() = saveDay(json("""{id: 'd1', date: '$date', title: 'Monday',
        day_focus: {title: 'focus'},
        day_elements: [{id: 'c1', started: true}, {id: 'c2'}],
        day_reflection: {children: [
            {id: 'q1', type: 'text_input', elements: [{id: 'a1'}]},
            {id: 'q2', type: 'multi_select', elements: [{id: 'a2'}, {id: 'a3'}]}],
          nested: {children: [{id: 'q3', type: 'select', elements: [{id: 'a4', user_value: 'kept'}]}]}}}"""))

    @Test
    fun savesADayAndReadsItBackWhole() {
        // Answers are saved under their answer id and date. The a3 value is a JSON array in text,
        // and markChecked flags the focus, whose id is the day id d1.
        val day = offMain {
            saveServerDay()
            saveUserValue("a1", date, "my answer")
            saveUserValue("a3", date, "['x', 'y']")
            markChecked("d1", date)
            getDayDetails(date)!!
        }
        assertEquals("Monday", day["title"].asString)
        val focus = PostUtils.getDayFocus(day)
        assertEquals("d1", PostUtils.getId(focus))
        assertTrue(PostUtils.isStarted(focus))
        val elements = PostUtils.getDayElements(day)!!.map { it.asJsonObject }
        assertEquals(listOf("c1", "c2"), elements.map { PostUtils.getId(it) })
        assertEquals(listOf(true, false), elements.map { PostUtils.isStarted(it) })
        val reflection = PostUtils.getDayReflection(day)
        val questions = PostUtils.getChildren(reflection)!!.map { it.asJsonObject }
        // On the way back, each question's elements come back under answers.
        assertEquals("my answer", PostUtils.getUserValue(questions[0]["answers"].asJsonArray[0].asJsonObject))
        // A multi-select value is read back as a real JSON array in answer_value, not as text.
        assertEquals(array("['x', 'y']"), questions[1]["answers"].asJsonArray[1].asJsonObject["answer_value"])
        val nested = PostUtils.getChildren(PostUtils.getNested(reflection))!![0].asJsonObject
        assertEquals("kept", PostUtils.getUserValue(nested["answers"].asJsonArray[0].asJsonObject))
        // A date with no saved day gives null.
        assertNull(offMain { getDayDetails("2020-03-03") })
    }

    @Test
    fun pqRepLogsGiveTotalStreakChargeAndDailyReps() {
        // The default settings: 36 reps a day reach the target.
        val days = listOf(3, 2, 1, 0).map { daysAgo(it).formatDay() }
        offMain {
            saveRepLog(array("""[{uuid: 'a', rep_count: 40, timestamp: ${daysAgo(3)}, charge: 40},
                {uuid: 'b', rep_count: 45, timestamp: ${daysAgo(2)}, charge: 70},
                {uuid: 'c', rep_count: 36, timestamp: ${daysAgo(1)}, charge: 60},
                {uuid: 'd', rep_count: 10, timestamp: ${System.currentTimeMillis()}, charge: 80}]"""))
        }
        // The total is 40 + 45 + 36 + 10 = 131. None of these days goes over a cap, so nothing is
        // cut.
        assertEquals(40 + 45 + 36 + 10, offMain { getTotalReps() })
        assertEquals(45, offMain { getRepsForDate(days[1]) })
        // The three earlier days each reach 36 (40, 45 and 36, so 36 counts). Today's 10 does not,
        // yet the streak is still 3.
        assertEquals(3, offMain { streak })
        // The charge is that of the latest log, today's 80.
        assertEquals(80f, offMain { currentCharge }!!, 0.5f)
        assertEquals(listOf(40 to days[0], 45 to days[1], 36 to days[2], 10 to days[3]),
            offMain { dailyReps }.map { it.pqReps to it.date })
        // Logs saved without synced = true stay listed for upload, so all four appear.
        assertEquals(4, offMain { allPowerLogs }.size())
    }

    @Test
    fun savesAndListsSaboteursPowerPointsAndSagePowersAndFindsCatchUpsAndPauseDays() {
        offMain {
            // victim has no score and is stored all the same, giving two saboteurs.
            saveSaboteurs(array("[{name: 'judge', score: 7}, {name: 'victim'}]"))
            saveSaboteurLog(array("[{uuid: 'p1', points: 3}]"), false)
            saveSagePowerLog(array("[{uuid: 'p2', points: 5}]"))
            // The sage powers are flattened beside saboteur_buster. Read back, the keys also hold
            // navigate, empathize and innovate, which the input lacks.
            saveSpicValues(json("{saboteur_buster: {level: 1}, sage: {sage_powers: {activate: {level: 2}, explore: {level: 3}}}}"))
            saveSkipLog(date, "focus", 1234L, true)
            saveDayRecord(json("{type: 'pause_day'}"))
            saveNote(date, "2020-03-03")
        }
        // Each listed saboteur log and sage power log contributes its points, 3 and 5.
        assertEquals(7, offMain { getSaboteur("judge") }!!["score"].asInt)
        assertEquals(2, offMain { allSaboteurs }.size())
        assertEquals(setOf(3, 5), offMain { allSaboteurLogs }.map { it.asJsonObject["points"].asInt }.toSet())
        offMain { removeSaboteurLog("p1") }
        assertEquals(1, offMain { allSaboteurLogs }.size())
        assertEquals(2, offMain { getSpicValue("activate") }!!["level"].asInt)
        assertEquals(setOf("saboteur_buster", "activate", "navigate", "empathize", "innovate", "explore"),
            offMain { spicValues }!!.keys)
        assertEquals(1234L, offMain { getSkipLog(date, "focus") }!!.caughtUpAt)
        assertNull(offMain { getSkipLog(date, "reflection") })
        assertEquals(1, offMain { skipLogs }.size)
        val pause = offMain { getPauseDay(date) }!!
        assertEquals("pause_day", pause["type"].asString)
        assertEquals("2020-03-03", pause["note"].asString)
        // A date with no note still gets the pause record, with its note as a JSON null.
        assertTrue(offMain { getPauseDay("2020-03-04") }!!["note"].isJsonNull)
    }

    @Test
    fun listsDirtyRowsForUploadAndClearsTheirFlags() {
        // Each mark call dirties one kind of row: focus d1, element c2, answer a1, and the
        // completion time of d1.
        offMain {
            saveServerDay()
            markChecked("d1", date)
            markPending("c2", date)
            saveUserValue("a1", date, "my answer")
            markAt("d1", date, 1234L)
        }
        assertEquals(listOf("d1"), offMain { dirtyFocuses }.map { it.dayId })
        assertEquals(listOf("c2"), offMain { dirtyElements }.map { it.id })
        assertEquals(listOf("a1"), offMain { getEntriesForDate(date) }.map { it.id })
        assertEquals(listOf(1234L), offMain { allDays }.map { it.completedAt })
        // Each clear call drops one of those flags, so every dirty list comes back empty.
        offMain {
            clearChecked("d1", date)
            clearStatus("c2", date)
            clearElementsFlag("a1", date)
            clearReflectionFlag("d1", date)
        }
        assertEquals(0, offMain { dirtyFocuses.size + dirtyElements.size + getEntriesForDate(date).size + allDays.size })
    }

    @Test
    fun samplesTheMuscleCurveFromTheServersFormula() {
        val settings = AppSettings.getInstance(context)
        settings.saveSettings(json("{pq: {muscle_formula: '3 * pq_reps ^ 0.5'}}"))
        val muscle = ExpressionFunction(Function("f", settings.muscleFormula, "pq_reps"))
        // The formula gives 3 * 4 ^ 0.5 = 6 at 4 reps.
        assertEquals(6f, muscle(4f), 0.001f)
        // Three days from a reference of 4 reps: x runs from 0 at 4 reps to 1 at 16 reps.
        val points = PointSeriesBuilder(3, muscle)(4f)
        // Rounded to two places, x rises by about 0.27 a step. The step after 0.8 would pass 1, so
        // it is clipped to 1.
        assertEquals(listOf(0f, 0.27f, 0.53f, 0.8f, 1f), points.map { Math.round(it.first * 100) / 100f })
        // y runs from 3 * 2 = 6 at 4 reps to 3 * 4 = 12 at 16 reps.
        assertEquals(listOf(6f, 12f), listOf(points.first().second, points.last().second).map { Math.round(it * 1000) / 1000f })
        // A step that lands on the right edge gives x 1 once; a reference of 0 reps gives one point.
        assertEquals(listOf(0f, 0.25f, 0.5f, 0.75f, 1f), PointSeriesBuilder(4, muscle)(1f).map { it.first })
        assertEquals(listOf(0f), PointSeriesBuilder(3, muscle)(0f).map { it.first })
    }

    @Test
    fun repRulesCapEachDayTakeTheLatestChargeAndUploadOnlyUnsyncedLogs() {
        val now = System.currentTimeMillis()
        offMain {
            // Today's two logs are each under the daily cap of 50, their sum is not; a log without a
            // uuid is left out.
            saveRepLog(array("""[{uuid: 'new', rep_count: 30, timestamp: $now, charge: 90}, {rep_count: 5},
                {uuid: 'more', rep_count: 30, timestamp: ${now - 1000}, charge: 50}]"""))
            // synced = true stores yesterday's log as already uploaded.
            saveRepLog(array("[{uuid: 'old', rep_count: 30, timestamp: ${daysAgo(1)}, charge: 10}]"), synced = true)
        }
        // Today's 30 + 30 = 60 is capped at 50, and yesterday's 30 is added: 80. The log without a
        // uuid adds nothing.
        assertEquals(50 + 30, offMain { getTotalReps() })
        // The latest timestamp belongs to new, so its charge of 90 wins.
        assertEquals(90f, offMain { currentCharge }!!, 0.5f)
        // Only unsynced logs are listed; old is left out.
        assertEquals(setOf("new", "more"), offMain { allPowerLogs }.map { PostUtils.getUuid(it.asJsonObject) }.toSet())
        offMain { removeRepLog("new") }
        // Two logs remain, more and old. more is now the latest, so the charge drops to its 50.
        assertEquals(2, offMain { repLogCount })
        assertEquals(50f, offMain { currentCharge }!!, 0.5f)
    }
}
