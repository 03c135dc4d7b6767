/*
 * Exposes focus and challenge rows as LiveData, so observers get the row again whenever its table
 * changes.
 */
package com.zenrivel.mobile.data.local

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

@Dao
interface LiveDataDao {

    @Query("SELECT * FROM focus WHERE date==:date AND day_id==:dayId")
    fun getFocusLive(date: String, dayId: String): LiveData<Focus>

    /**
     * Unlike SyncDao.getChallenge, the caller chooses the position here.
     */
    @Query("SELECT * FROM challenge WHERE date==:date AND day_id==:dayId AND position==:position" )
    fun getChallengeLive(date: String, dayId: String, position: Int): LiveData<Challenge>

}
