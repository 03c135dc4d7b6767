/*
 * Room DAO that inserts SyncData rows and reads one sync row, or null if the table is empty.
 */
package com.zenrivel.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ScheduledDayDao {
    @Insert
    fun insert(id: SyncData): Long

    @Query("SELECT * FROM sync LIMIT 1")
    fun getAll(): SyncData?
}
