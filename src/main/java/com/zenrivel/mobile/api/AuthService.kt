/*
 * Wraps a Retrofit AuthApi client for account calls. Each public method fills a JsonObject through
 * PostUtils setters and passes the api's Observable<Response>, with the caller's callbacks, to
 * handleRequest. handleRequest runs the call on the IO scheduler and delivers the result on the
 * Android main thread. A 2xx body goes to onResult and anything else goes to onError. No
 * Disposable is returned to the caller.
 */
package com.zenrivel.mobile.api

import com.google.gson.JsonObject
import com.zenrivel.mobile.BuildConfig
import com.zenrivel.mobile.repository.PostUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class AuthService {
    /**
     * Built once per AuthService. The RxJava2 adapter makes api methods return Observables, and
     * the Gson converter uses PostUtils.gson, the same instance handleRequest uses to parse error
     * bodies.
     */
    private val api: AuthApi = let {
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl(BuildConfig.API_URL)
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(PostUtils.gson))

        // Creating an instance of Okhttp Logging Interceptor
        val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
        val loggingInterceptor = HttpLoggingInterceptor()
        // Level NONE keeps the interceptor silent; a higher level would print request bodies,
        // which here hold passwords and refresh tokens.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
        // Adding interceptor to the http client
        retrofitBuilder.client(httpClient.addInterceptor(loggingInterceptor)
                .build())

        retrofitBuilder.build().create(AuthApi::class.java)
    }

    private fun <T> handleRequest(
        observable: Observable<Response<T>>,
        onResult: (T) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Stays null until subscribe returns, so the ?.let checks in the callbacks skip disposal
        // if a result arrives first.
        var subscription: Disposable? = null

        fun onResponse(response: Response<T>) {
            // For checkEmail, T is Void?, so a null body passes through the unchecked cast to
            // onResult.
            if (response.isSuccessful) {
                @Suppress("UNCHECKED_CAST")
                onResult(response.body() as T)
            } else {
                // string() reads the error body once. When there is no body or PostUtils finds no
                // message, onError gets a bare RuntimeException instead of an ApiException.
                val errorBody = response.errorBody()?.let { PostUtils.gson.fromJson(it.string(), JsonObject::class.java) }
                val message = errorBody?.let { PostUtils.getErrorMessage(it) }
                if (errorBody != null && message != null) {
                    // A missing error code becomes an empty string, so code is never null.
                    val exception = ApiException(
                        statusCode = response.code(),
                        message = message,
                        code = PostUtils.getErrorCode(errorBody) ?: "",
                        body = PostUtils.getErrorDetails(errorBody)
                    )
                    onError(exception)
                } else {
                    onError(RuntimeException())
                }
            }

            // Retrofit emits one response per call, so the subscription is dropped right after it
            // is handled.
            subscription?.let {
                if (!it.isDisposed) it.dispose()
            }
        }

        fun onThrowable(exception: Throwable) {
            onError(exception)

            subscription?.let {
                if (!it.isDisposed) it.dispose()
            }
        }

        // CallbackConsumer passes Any?, so the casts restore the response and error types before
        // routing them to the local handlers.
        @Suppress("UNCHECKED_CAST")
        subscription = observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                CallbackConsumer { onResponse(it as Response<T>) },
                CallbackConsumer { onThrowable(it as Throwable) }
            )
    }

    /**
     * Sends the email to api.getUserStatus and returns that call's JSON unchanged.
     */
    fun resetPasswordEmail(
        email: String,
        onResult: (JsonObject) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        handleRequest(api.getUserStatus(email), onResult, onError)
    }
    /**
     * Creates a user.
     * @param email: User email
     * @param chatName: Chat name
     * @param password: User password
     */
    fun register(
        email: String,
        chatName: String,
        password: String,
        onResult: (authRegisterResponse: JsonObject) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val body = JsonObject()
        PostUtils.setEmail(body, email)
        PostUtils.setPassword(body, password)
        PostUtils.setChatName(body, chatName)

        handleRequest(api.registerUser(body), onResult, onError)
    }

    /**
     * Logs user in using their [email] and [password].
     */
    fun login(
        email: String,
        password: String,
        onResult: (JsonObject) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val body = JsonObject()
        PostUtils.setEmail(body, email)
        PostUtils.setPassword(body, password)
        handleRequest(api.login(body), onResult, onError)
    }

    /**
     * Logs user in again using a [refreshToken] instead of credentials.
     */
    fun refreshSession(
        refreshToken: String,
        onResult: (JsonObject) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val body = JsonObject()
        PostUtils.setRefreshToken(body, refreshToken)

        // Shares the login endpoint with login; only the body differs, holding a refresh token
        // instead of an email and password.
        handleRequest(api.login(body), onResult, onError)
    }

    /**
     * Resets user password using a verification [code].
     */
    fun resetPassword(
        userPrincipal: String?,
        password: String,
        code: String,
        onResult: (JsonObject) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val body = JsonObject()
        // A null userPrincipal leaves the email out, so the body may hold only the password and
        // code.
        userPrincipal?.let { PostUtils.setEmail(body, userPrincipal) }
        PostUtils.setPassword(body, password)
        PostUtils.setCode(body, code)

        handleRequest(api.resetPassword(body), onResult, onError)
    }

    /**
     * Posts the email with platform "android" to api.requestPasswordReset. Success carries no
     * body, so onResult receives null.
     */
    fun checkEmail(
        email: String,
        onResult: (Void?) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val body = JsonObject()
        PostUtils.setEmail(body, email)
        PostUtils.setPlatform(body, "android")
        handleRequest(api.requestPasswordReset(body), onResult, onError)
    }
}
