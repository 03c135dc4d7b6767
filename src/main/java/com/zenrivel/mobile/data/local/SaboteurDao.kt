/*
 * Room DAO that reads all saboteurs or one by name. insertAll uses Room's default ABORT, so a
 * duplicate name makes it throw.
 */
package com.zenrivel.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
abstract class SaboteurDao {
    @Query("SELECT * FROM saboteurs")
    abstract fun getAll(): Array<Saboteur>

    @Query("SELECT * FROM saboteurs WHERE name = :name LIMIT 1")
    abstract fun findByName(name: String): Saboteur?

    @Insert
    abstract fun insertAll(saboteurs: ArrayList<Saboteur>): List<Long>

}
