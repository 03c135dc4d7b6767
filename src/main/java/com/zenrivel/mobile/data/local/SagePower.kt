/*
 * Room row in powers, keyed by name, holding JSON details as text.
 */
package com.zenrivel.mobile.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

@Entity(tableName = "powers")
data class SagePower (
    @PrimaryKey
    var name: String = "",
    var value: JsonObject? = null
)
