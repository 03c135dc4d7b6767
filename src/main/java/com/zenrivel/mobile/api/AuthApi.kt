/*
 * Declares Retrofit endpoints for registration, token login, user status lookup and password
 * reset, each returning an RxJava Observable of the whole Response. Because the Response is
 * wrapped, a non-2xx reply is emitted as a normal item that the caller must check, and only
 * transport failures arrive as errors.
 */
package com.zenrivel.mobile.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface AuthApi {

    @POST("v1.3/users")
    fun registerUser(@Body body: JsonElement): Observable<Response<JsonObject>>

    @POST("v1.3/auth/tokens")
    fun login(@Body credentials: JsonElement): Observable<Response<JsonObject>>

    /**
     * The email fills a path segment, which Retrofit URL-encodes as a path value rather than as a
     * query.
     */
    @GET("v1.3/users/{email}/status")
    fun getUserStatus(@Path("email") email: String): Observable<Response<JsonObject>>

    @POST("v1.3/auth/password_reset_codes")
    fun requestPasswordReset(@Body body: JsonElement): Observable<Response<Void>>

    @POST("v1.3/auth/password")
    fun resetPassword(@Body body: JsonElement): Observable<Response<JsonObject>>

}
