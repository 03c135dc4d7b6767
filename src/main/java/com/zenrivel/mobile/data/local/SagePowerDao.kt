/*
 * Room DAO on powers that lists all rows, finds one by name, or inserts one and returns its row
 * id; a duplicate name aborts.
 */
package com.zenrivel.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
abstract class SagePowerDao {
    @Query("SELECT * FROM powers")
    abstract fun getAll(): Array<SagePower>

    @Query("SELECT * FROM powers WHERE name = :name LIMIT 1")
    abstract fun findByName(name: String): SagePower?

    @Insert
    abstract fun insert(sagePower: SagePower): Long

}
