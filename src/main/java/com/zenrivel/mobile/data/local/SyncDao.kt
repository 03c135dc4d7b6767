/*
 * Gives the sync code its queries over the reflection, focus, element, day, challenge and schedule
 * tables. Most rows are found by date plus day_id. The updates that record a time also set dirty,
 * which is true by default; the getDirty methods list flagged rows, and the clear methods reset
 * the flag on the matching rows, so a row changed locally stays listed until it is cleared. Every
 * insert uses REPLACE, so storing an existing key overwrites the whole row.
 */
package com.zenrivel.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncDao {

    /**
     * Null when no reflection has that date and day_id.
     */
    @Query("SELECT * FROM reflection where day_id==:dayId AND date==:date")
    fun getReflection(date: String, dayId: String): Reflection?

    @Query("SELECT * FROM reflection where dirty==:dirty")
    fun getDirtyReflections(dirty: Boolean = true): Array<Reflection>

    /**
     * This is the same statement as setReflectionDirty below; only the default of dirty differs,
     * false here.
     */
    @Query("UPDATE reflection SET dirty = :dirty where day_id==:dayId AND date==:date")
    fun clearReflectionDirtyFlag(date: String, dayId: String, dirty: Boolean = false)

    @Query("UPDATE reflection SET dirty = :dirty where day_id==:dayId AND date==:date")
    fun setReflectionDirty(date: String, dayId: String, dirty: Boolean = true)

    /**
     * One statement writes both the time and the flag, so the row then shows up in
     * getDirtyReflections.
     */
    @Query("UPDATE reflection SET completed_at = :completedAt, dirty=:dirty where date==:date AND day_id==:dayId")
    fun setReflectionCompleted(date: String, dayId: String, completedAt: Long, dirty: Boolean = true)

    /**
     * REPLACE deletes an existing row with the same key first, so none of its old values survive.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertReflection(reflection: Reflection) : Long

    @Query("Select * from focus where date==:date AND day_id==:dayId")
    fun getFocus(date: String, dayId: String): Focus?

    @Query("Select * from focus where dirty==:dirty")
    fun getDirtyFocuses(dirty: Boolean = true): Array<Focus>

    /**
     * Touches only the flag; started_at and completed_at keep their values.
     */
    @Query("UPDATE focus SET dirty = :dirty where date==:date AND day_id==:dayId")
    fun clearFocusDirtyFlag(date: String, dayId: String, dirty: Boolean = false)

    /**
     * Start and completion are written separately, and each one marks the row dirty.
     */
    @Query("UPDATE focus SET started_at = :startedAt, dirty=:dirty where date==:date AND day_id==:dayId")
    fun setFocusStarted(date: String, dayId: String, startedAt: Long, dirty: Boolean = true)

    @Query("UPDATE focus SET completed_at = :completedAt, dirty=:dirty where date==:date AND day_id==:dayId")
    fun setFocusCompleted(date: String, dayId: String, completedAt: Long, dirty: Boolean = true)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFocus(focus: Focus) : Long

    /**
     * Sorted by _id, so the elements come back in the order of their ids.
     */
    @Query("Select * from element where date==:date AND day_id==:dayId ORDER BY _id")
    fun getElements(date: String, dayId: String): Array<Element>

    /**
     * Unlike the other dirty queries, this is limited to one date, since an element's id may recur
     * on other dates.
     */
    @Query("Select * from element where date==:date AND dirty==:dirty")
    fun getDirtyElements(date: String, dirty: Boolean = true): Array<Element>

    /**
     * The answers of one question: its elements, stored with the question's id as step_id.
     */
    @Query("Select * from element where date==:date AND step_id==:stepId")
    fun getAnswers(date: String, stepId: String): Array<Element>

    /**
     * The dayId parameter is the element's id, under which the screens return its answer.
     */
    @Query("UPDATE element SET user_value=:value, dirty = :dirty where date==:date AND _id==:dayId")
    fun updateElement(date: String, dayId: String, value: String, dirty: Boolean = true)

    /**
     * This also matches the element's id, as the upload passes it.
     */
    @Query("UPDATE element SET dirty = :dirty where date==:date AND _id==:dayId")
    fun clearElementsDirtyFlag(date: String, dayId: String, dirty: Boolean = false)

    /**
     * REPLACE matches on _id and date together, so an id stored on another date is kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertElement(element: Element) : Long

    /**
     * The stepId parameter is matched against the day's _id.
     */
    @Query("Select * from day where _id==:stepId")
    fun getStepById(stepId: String): Day?

    @Query("Select * from day where date==:date LIMIT 1")
    fun getDayRecord(date: String): Day?

    /**
     * Every stored day, the latest date first.
     */
    @Query("Select * from day ORDER BY date DESC")
    fun getDayRecords(): Array<Day>

    /**
     * REPLACE overwrites a stored day with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertStep(step: Day) : Long

    /**
     * Lists flagged challenges of every date and position.
     */
    @Query("Select * from challenge where dirty==:dirty")
    fun getDirtyChallenges(dirty: Boolean = true): Array<Challenge>

    /**
     * The condition has no position, so every challenge row of that date and day is cleared.
     */
    @Query("UPDATE challenge SET dirty = :dirty where date==:date AND day_id==:dayId")
    fun clearChallengeDirtyFlag(date: String, dayId: String, dirty: Boolean = false)

    /**
     * Only position 0; getChallenges returns all positions.
     */
    @Query("Select * from challenge where date==:date AND day_id==:dayId AND position==0")
    fun getChallenge(date: String, dayId: String): Challenge?

    @Query("Select * from challenge where date==:date AND day_id==:dayId")
    fun getChallenges(date: String, dayId: String): Array<Challenge>

    /**
     * Writes every position of the date and day, as setChallengeStarted below also does.
     */
    @Query("UPDATE challenge SET completed_at = :completedAt, dirty=:dirty where date==:date AND day_id==:dayId")
    fun setChallengeCompleted(date: String, dayId: String, completedAt: Long, dirty: Boolean = true)

    @Query("UPDATE challenge SET started_at = :startedAt, dirty=:dirty where date==:date AND day_id==:dayId")
    fun setChallengeStarted(date: String, dayId: String, startedAt: Long, dirty: Boolean = true)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChallenge(challenge: Challenge) : Long

    /**
     * Writes the schedule rows and returns one row id per log; existing keys are overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChallengeLogs(logs: ArrayList<ScheduledDay>): List<Long>

    @Query("Select * from schedule")
    fun getChallengeLogs(): Array<ScheduledDay>

    /**
     * Null when no schedule row has that date; otherwise Room returns the first match.
     */
    @Query("Select * from schedule where date==:date")
    fun getChallengeLog(date: String): ScheduledDay?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPowerPoints(powerPoints: ArrayList<PowerPointsRecord>): List<Long>

}
