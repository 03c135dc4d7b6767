/*
 * Room row in saboteurs, keyed by name, with JSON details stored as text.
 */
package com.zenrivel.mobile.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

@Entity(
    tableName = "saboteurs"
)
data class Saboteur (
    @PrimaryKey
    var name: String = "",
    var value: JsonObject? = null
)
