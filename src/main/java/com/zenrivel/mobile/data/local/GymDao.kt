package com.zenrivel.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GymDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertGym(gym: Gym): Long

    /**
     * Non-null return, so insertGym must have stored row 1 before this is called.
     */
    @Query("SELECT * from gym where id == 1")
    fun getGym(): Gym

}
