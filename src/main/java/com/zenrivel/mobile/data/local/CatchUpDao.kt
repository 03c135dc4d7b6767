/*
 * Room DAO for catch-up rows, the single catch_up_data row stored under _id '1', and pause_day
 * lookups and updates. Inserts replace on key conflict, so a CatchUp with an existing date and
 * target overwrites the old row. getDirtyCatchUp reads the dirty rows, and removeNotDirtyCatchUp
 * deletes the clean ones.
 */
package com.zenrivel.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface CatchUpDao {

    @Query("SELECT * FROM catch_up_data WHERE _id = '1'")
    fun getCatchUpData(): CatchUpData?

    @Query("SELECT * FROM catch_ups WHERE target = :target AND date = :date LIMIT 1")
    fun findCatchUp(date: String, target: String): CatchUp?

    @Query("SELECT * FROM catch_ups WHERE dirty = :dirty")
    fun getDirtyCatchUp(dirty: Boolean = true): Array<CatchUp>

    @Query("SELECT * FROM pause_day WHERE date = :date limit 1")
    fun findByName(date: String): PauseDay?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCatchUp(catchUp: CatchUp)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCatchUpData(catchUp: CatchUpData)

    @Update
    fun updateCatchUp(pauseDay: PauseDay)

    @Query("DELETE FROM catch_up_data")
    fun clearData()

    @Query("DELETE FROM catch_ups WHERE dirty = :dirty")
    fun removeNotDirtyCatchUp(dirty: Boolean = false)
}
