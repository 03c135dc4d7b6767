package com.zenrivel.mobile.community

import com.zenrivel.mobile.until
import android.content.ComponentName
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import com.zenrivel.mobile.BuildConfig
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.await
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.PostUtils
import io.socket.client.Ack
import io.socket.client.IO
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The chat service as the app runs it: the service that Robolectric creates, bound by a connector as
 * CommunityActivity2 binds it; the intents the app starts it with are handed to it by [deliver].
 */
class ChatFixture {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(PICommunityService::class.java).create()
    val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }
    val connector = object : CommunityServiceConnector(app) {}
    var connected = false

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PICommunityService::class.java), controller.get().onBind(null))
    }

    /** Binds as a screen does and waits for the socket to be signed in. */
    fun bind(): ChatFixture {
        connector.bind()
        deliver()
        connector.observeTyping(owner, Observer { connected = it })
        until { connected }
        return this
    }

    /** Hands the intents started since the last call to the service; returns their actions. */
    fun deliver(): List<String?> = generateSequence { shadowOf(app).nextStartedService }.toList().onEach {
        controller.withIntent(it).startCommand(0, 1)
    }.map { it.action }

    fun destroy() = controller.destroy()

    /** The app's user, signed up and in, with the profile stored as after sign-in; returns the user id. */
    companion object {
        fun signIn(email: String): String {
            StandIn.signUp(email)
            val provider = PIDataProvider(RuntimeEnvironment.getApplication())
            await<Unit> { ok, err -> provider.syncUser(true, { ok(Unit) }, err) }
            return PostUtils.getUserId(await<JsonObject> { ok, _ -> provider.loadCurrentPost(ok) })!!
        }
    }
}

/** Another user on their own socket.io client; [call] emits an event and waits for its ack. */
class Peer(email: String) {
    private val token = PostUtils.getAccessToken(StandIn.signUp(email))!!
    private val socket = IO.socket(BuildConfig.CHAT_URL, IO.Options().apply {
        transports = arrayOf("websocket")
        path = "/chat"
    }).connect()

    init {
        call("authenticate", token)
    }

    fun call(event: String, vararg args: Any): JSONObject? {
        val replies = ArrayBlockingQueue<List<Any?>>(1)
        socket.emit(event, *args, Ack { replies.put(it.toList()) })
        return replies.poll(10, TimeUnit.SECONDS)!!.getOrNull(1) as? JSONObject
    }

    fun send(chatId: String, text: String): String =
        call("new message", JSONObject().put("channel_id", chatId).put("text", text))!!.getString("id")

    fun close() {
        socket.disconnect()
    }
}
