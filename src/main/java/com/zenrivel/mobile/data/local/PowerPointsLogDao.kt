/*
 * Saves power points records, lists the dirty ones and deletes one by uuid.
 */
package com.zenrivel.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class PowerPointsLogDao {
    /**
     * REPLACE overwrites rows with an existing uuid; the result holds one row id per record.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertPowerPoints(powerpoints: ArrayList<PowerPointsRecord>): List<Long>

    /**
     * With the default true, this lists the rows still marked dirty.
     */
    @Query("Select * from power_points where dirty==:dirty")
    abstract fun getDirtyPowerPointsLog(dirty: Boolean = true): Array<PowerPointsRecord>

    @Query("DELETE  from power_points where _id ==:uuid")
    abstract fun deletePowerPoints(uuid:String)

}
