package com.zenrivel.mobile.data.local

import com.google.gson.JsonObject

/**
 * Every field has a default, so an instance can be built with no arguments.
 */
data class Reflection(

    val dayId : String = "",

    val date : String = "",

    val completedAt : Long = 0,

    val value : JsonObject? = null,

    val dirty : Boolean = false
) {
}
