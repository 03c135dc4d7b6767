/*
 * Writes and reads the single gym row with id 1.
 */
package com.zenrivel.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GymDao {

    /**
     * REPLACE overwrites row 1 on each save; the result is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertGym(gym: Gym): Long

    /**
     * Null until insertGym has stored row 1.
     */
    @Query("SELECT * from gym where _id == 1")
    fun getGym(): Gym?

}
