package com.zenrivel.mobile.api

import com.google.gson.JsonElement as l
import com.google.gson.JsonObject as o
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Observable<Response<...>> emits the Response for every HTTP status. onError fires only for
 * network or conversion failures.
 */
interface AuthApi {

    @POST("v1.3/users")
    fun registerUser(@Body body: l): Observable<Response<o>>

    @POST("v1.3/auth/tokens")
    fun login(@Body credentials: l): Observable<Response<o>>

    @GET("v1.3/users/{email}/status")
    fun getUserStatus(@Path("email") email: String): Observable<Response<o>>

    /**
     * The body of a Response<Void> is always null, so check only the status.
     */
    @POST("v1.3/auth/password_reset_codes")
    fun requestPasswordReset(@Body body: l): Observable<Response<Void>>

    @POST("v1.3/auth/password")
    fun resetPassword(@Body body: l): Observable<Response<o>>

}
