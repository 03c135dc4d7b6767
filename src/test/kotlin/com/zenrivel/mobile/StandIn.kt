package com.zenrivel.mobile

import com.google.gson.JsonObject
import com.zenrivel.mobile.api.AuthService
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stub.backend.BackendServer
import stub.chat.ChatServer
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The backend stand-in for tests, on 127.0.0.1 at the port of BuildConfig.API_URL (read once, from
 * the system property zenrivel.api, which the build sets to a free port), or else on a free port that
 * the property then names; the chat stand-in beside it likewise (BuildConfig.CHAT_URL, zenrivel.chat),
 * joined to its users; [fresh] forgets their state.
 */
object StandIn {
    private val port: Int by lazy {
        val url = System.getProperty("zenrivel.api")
        if (url != null) BackendServer.start(URL(url).port)
        else BackendServer.start(0).also { System.setProperty("zenrivel.api", "http://127.0.0.1:$it") }
    }

    private val chatPort: Int by lazy {
        val url = System.getProperty("zenrivel.chat")
        startChat(url?.let { URL(it).port } ?: 0).also { if (url == null) System.setProperty("zenrivel.chat", "http://127.0.0.1:$it") }
    }

    private fun startChat(port: Int) = ChatServer.start(port, { BackendServer.userIdOf(it) }, { BackendServer.profiles() })

    /** Servers with no users; call before anything touches BuildConfig. */
    fun fresh() {
        BackendServer.start(port)
        startChat(chatPort)
    }

    /** Signs up and in through AuthService and keeps the session as the app does; returns the tokens. */
    fun signUp(email: String, name: String = email.substringBefore('@')): JsonObject {
        val auth = AuthService()
        await<JsonObject> { ok, err -> auth.register(email, name, "secret1", ok, err) }
        val tokens = await<JsonObject> { ok, err -> auth.login(email, "secret1", ok, err) }
        UserPreferences(RuntimeEnvironment.getApplication()).apply {
            token = PostUtils.getAccessToken(tokens)
            refreshToken = PostUtils.getRefreshToken(tokens)
        }
        return tokens
    }
}

/** Starts a call on the main thread and runs the main looper until one of its callbacks came. */
fun <T> await(start: (ok: (T) -> Unit, err: (Throwable) -> Unit) -> Unit): T {
    var outcome: Result<T>? = null
    start({ outcome = Result.success(it) }, { outcome = Result.failure(it) })
    val end = System.currentTimeMillis() + 10_000
    while (outcome == null && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(2)
    }
    return outcome!!.getOrThrow()
}

/** Runs [block] on another thread, as a worker does, then delivers what it posted to the main thread. */
fun <T> offMain(block: () -> T): T =
    Executors.newSingleThreadExecutor().submit(Callable(block)).get().also { ShadowLooper.idleMainLooper() }
