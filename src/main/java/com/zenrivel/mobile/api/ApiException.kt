/*
 * Exception that carries a status code, an error code string and an optional JSON body.
 */
package com.zenrivel.mobile.api

import com.google.gson.JsonObject

class ApiException(
    val statusCode: Int,
    val code: String,
    message: String?,
    val body: JsonObject?
) : Exception(message)
