/*
 * Base Android service that keeps one Socket.IO connection to the chat server and turns its events
 * into overridable hooks for subclasses. An intent with action "start" creates the socket over the
 * websocket transport, binds the event listeners and connects. An intent with action "stop"
 * disconnects and drops the socket. On each connect event the service authenticates with the
 * stored token, and it refreshes the token through ChatRepository when the server rejects it with
 * the one error code that is handled. Request helpers emit named events with acknowledgement
 * callbacks, parse replies with Gson, adjust conversations and messages for the current user from
 * the shared session, and report failures through onError.
 */
package com.zenrivel.mobile.community

import android.app.Service
import android.content.Intent
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.BuildConfig
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.api.AuthService as ChatRepository
import com.zenrivel.mobile.repository.type
import com.zenrivel.mobile.repository.getAccessToken
import com.zenrivel.mobile.repository.getChatMessage
import com.zenrivel.mobile.repository.getRefreshToken
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.isRead
import com.zenrivel.mobile.repository.senderId
import com.zenrivel.mobile.repository.showDate
import com.zenrivel.mobile.repository.setType
import com.zenrivel.mobile.repository.text
import com.zenrivel.mobile.repository.timestamp
import com.zenrivel.mobile.util.Logging
import com.zenrivel.mobile.util.isSameDay
import com.zenrivel.mobile.util.calendar
import com.zenrivel.mobile.util.toJsonObjects
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject
import java.net.UnknownHostException
import java.util.Calendar

/**
 * Subclasses react to socket traffic by overriding the open on... hooks, each of which does
 * nothing by default. They call the protected request methods to query or send, and most of those
 * run only while the socket reports connected.
 */
abstract class ChatService : Service() {

    /**
     * Holds the log tag and the conversion from socket payloads to Gson objects.
     */
    companion object ChatJsonParser {
        private val TAG = ChatService::class.java.simpleName

        /**
         * Converts any payload, typically an org.json JSONObject, by passing its toString() output
         * through the shared Gson instance. It returns null when Gson yields null, for example
         * when the string is the JSON literal null.
         */
        private fun parse(any: Any): JsonObject? {
            return PostUtils.gson.fromJson(any.toString(), JsonObject::class.java)
        }
    }

    /**
     * The preferences object is built lazily, with this service as its context, only on first use
     * rather than during field initialization.
     */
    private val sessionHolder = lazy { UserPreferences(this) }
    protected val session: UserPreferences
        get() = sessionHolder.value

    /**
     * Used only to exchange the refresh token for new tokens when authentication is rejected.
     */
    private val chatRepository = ChatRepository()
    /**
     * Null until a "start" command creates it, and null again after "stop". Helpers guard with ?.
     * or isConnected, so requests made without a socket either do nothing or report
     * UnknownHostException.
     */
    private var socket: Socket? = null

    /**
     * Adapts a Kotlin function to Socket.IO's Emitter.Listener so that each event name and its
     * handler can be registered from one table.
     */
    private inner class SocketEventBinding(
        private val eventName: String,
        private val listener: (Array<out Any>) -> Unit
    ) : Emitter.Listener {
        /**
         * Socket.IO passes event arguments as varargs, and they are forwarded as one array, which
         * the bound handler receives back as its own varargs.
         */
        override fun call(vararg args: Any) {
            listener(args)
        }

        /**
         * Calls off() with no arguments, which in Socket.IO removes every listener on the current
         * socket rather than only this event.
         */
        fun detach() {
            socket?.off()
        }

        /**
         * Registers on whatever socket is current, so it must run after onStartCommand assigns the
         * socket. With no socket it does nothing.
         */
        fun attach() {
            socket?.on(eventName, this)
        }
    }

    /**
     * Built once per service instance, and the same binding objects are attached to each newly
     * created socket.
     */
    private val socketBindings = arrayOf(
        SocketEventBinding("connect", this::onConnect),
        SocketEventBinding("reconnect", this::onReconnect),
        SocketEventBinding("disconnect", this::onDisconnect),
        SocketEventBinding("connect_error", this::onConnectError),
        SocketEventBinding("connect_timeout", this::onConnectTimeOut),
        SocketEventBinding("user online", this::onUserOnline),
        SocketEventBinding("user offline", this::onUserOffline),
        SocketEventBinding("new message", this::onNewMessage),
        SocketEventBinding("new conversation", this::onNewConversation)
    )

    /**
     * Authentication is sent on every connect event, not just the first one.
     */
    private fun onConnect(vararg args: Any) {
        authenticate()
    }

    /**
     * Does nothing. Only the connect handler starts authentication.
     */
    private fun onReconnect(vararg args: Any) {
    }


    /**
     * Disconnects, connection errors and timeouts all lead to the same hook, which gets no detail
     * about which one happened.
     */
    private fun onDisconnect(vararg args: Any) {
        onConnectionChanged()
    }

    private fun onConnectError(vararg args: Any) {
        onConnectionChanged()
    }

    private fun onConnectTimeOut(vararg args: Any) {
        onConnectionChanged()
    }

    /**
     * The first argument is taken as the user id. A missing argument, or one that is not a String,
     * is ignored.
     */
    private fun onUserOnline(vararg args: Any) {
        args.getOrNull(0)?.let { dataArg ->
            if (dataArg is String) {
                onUserStatusChanged(dataArg, true)
            }
        }
    }

    /**
     * Same rule as onUserOnline, but it reports the user as inactive.
     */
    private fun onUserOffline(vararg args: Any) {
        args.getOrNull(0)?.let { dataArg ->
            if (dataArg is String) {
                onUserStatusChanged(dataArg, false)
            }
        }
    }

    /**
     * Only a JSONObject first argument is forwarded, in its Gson form. Other types or a missing
     * argument are dropped silently.
     */
    private fun onNewMessage(vararg args: Any) {
        val body = args.getOrNull(0)

        if (body is JSONObject) {
            parse(body)?.let { onMessageReceived(it) }
        }
    }

    /**
     * Also accepts null arguments, which fail the JSONObject check and are dropped.
     */
    private fun onNewConversation(vararg args: Any?) {
        val body = args.getOrNull(0)

        if (body is JSONObject) {
            parse(body)?.let { onConversationReceived(it) }
        }
    }

    // For direct chats, takes text and read state from the first item not sent by the current user
    private fun handleConversation(chat: JsonObject) {
        // Other conversation types are left untouched. firstOrNull stops at the first item whose
        // lambda returns true, so with items [own, A, B] only A's text and isRead are copied. If
        // every item is the user's own, or items are missing, the conversation keeps its values.
        if (chat.type == "direct") {
            PostUtils.getItems(chat)?.toJsonObjects()?.firstOrNull { itemJson ->
                if (itemJson.senderId != session.userId) {
                    chat.text = itemJson.text
                    chat.isRead = itemJson.isRead
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * The token is emitted with an ack, and a Boolean true first argument means success. On
     * failure, the second argument is parsed for an error code. For the handled code, the refresh
     * token is exchanged for new tokens and authenticate runs again, while a failed refresh calls
     * onNoAuthSession. Any other code, or a missing refresh token, calls no hook.
     */
    private fun authenticate() {
        if (session.hasAuthSession()) {
            socket?.emit(
                "authenticate",
                session.token,
                Ack { args ->
                    val success = args.getOrNull(0) as? Boolean ?: false

                    if (success) {
                        onAuthenticated()
                    } else {
                        val error = args.getOrNull(1)?.let { ChatService.parse(it) }
                        when (PostUtils.getErrorCode(error)) {
                            "FB003" -> {
                                session.refreshToken?.let {
                                    chatRepository.refreshSession(it, { response ->
                                        session.token = response?.getAccessToken()
                                        session.refreshToken = response?.getRefreshToken()
                                        authenticate()
                                    }, {
                                        onNoAuthSession()
                                    })
                                }
                            }
                            else -> {
                            }
                        }
                    }
                }
            )
        } else {
            // Without a stored session nothing is emitted and subclasses are told at once.
            onNoAuthSession()
        }
    }

    /**
     * These hooks are called from socket event and acknowledgement handlers, or from authenticate.
     */
    protected open fun onNoAuthSession() {

    }

    protected open fun onAuthenticated() {

    }

    protected open fun onConnectionChanged() {

    }

    protected open fun onConversationReceived(conversation: JsonObject) {

    }

    /**
     * Called after any acknowledgement to markMessageRead, whatever the ack contains.
     */
    protected open fun onMessageRead(chatId: String){

    }

    protected open fun onMessageReceived(message: JsonObject){

    }

    protected open fun onUserStatusChanged(userId: String, active: Boolean){

    }

    /**
     * False when no socket exists.
     */
    private fun isConnected(): Boolean {
        return socket?.connected() ?: false
    }

    /**
     * Sends an event with no payload. The ack is read as [success Boolean, optional data]: a
     * missing or non-Boolean first argument counts as failure and becomes a bare RuntimeException.
     * When not connected, nothing is sent and onError gets UnknownHostException at once, which
     * callers can treat as offline.
     */
    private fun emitEvent(
        event: String,
        callback: (JsonObject?) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        if (isConnected()) {
            Logging.debug(TAG, "Executing $event")
            socket?.emit(
                event,
                Ack { args ->
                    val success = args.getOrNull(0) as? Boolean ?: false
                    val data = args.getOrNull(1)?.let { ChatService.parse(it) }

                    Logging.debug(TAG, "Executed $event ${
                        if (success) {
                            "success"
                        } else {
                            "failure"
                        }
                    } $data")

                    if (success) {
                        callback(data)
                    } else {
                        onError(RuntimeException())
                    }
                }
            )
        } else {
            Logging.debug(TAG, "Executing $event abort (no internet connection)")
            onError(UnknownHostException())
        }
    }

    /**
     * Same connection check and ack handling as emitEvent, with the JSON body sent as the event's
     * single argument.
     */
    private fun emitEventWithData(
        event: String,
        body: JSONObject,
        callback: (JsonObject?) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        if (isConnected()) {
            Logging.debug(TAG, "Executing $event")
            socket?.emit(
                event,
                body,
                Ack { args ->
                    val success = args.getOrNull(0) as? Boolean ?: false
                    val data = args.getOrNull(1)?.let { ChatService.parse(it) }

                    Logging.debug(TAG, "Executed $event ${
                        if (success) {
                            "success"
                        } else {
                            "failure"
                        }
                    } $data")

                    if (success) {
                        callback(data)
                    } else {
                        onError(RuntimeException())
                    }
                }
            )
        } else {
            Logging.debug(TAG, "Executing $event abort (no internet connection)")
            onError(UnknownHostException())
        }
    }

    protected fun createConversation(
        userId: String,
        callback: (JsonObject?) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The server receives the other participant's id under the key "user".
        val eventBody = org.json.JSONObject().apply {
            put("user", userId)
        }

        // The reply is normalized by handleConversation before the callback runs. It is then
        // passed to onConversationReceived when present.
        emitEventWithData("new conversation", eventBody, { data ->
            data?.let { handleConversation(it) }
            callback(data)
            data?.let { onConversationReceived(it) }
        }, onError)
    }

    protected fun sendMessage(message: JsonObject, onError: (Throwable) -> Unit) {
        // The message object is sent by reserializing its string form. The acknowledged reply goes
        // through onMessageReceived, the same hook used for incoming messages. Failures go to
        // onError.
        emitEventWithData("new message", JSONObject(message.toString()), {
            if (it != null) {
                onMessageReceived(it)
            }
        }, onError)
    }

    /**
     * Closes the connection and then unbinds the listeners before the service is torn down. The
     * socket field itself keeps its reference.
     */
    override fun onDestroy() {
        socket?.disconnect()

        socketBindings.forEach {
            it.detach()
        }

        super.onDestroy()
        Logging.debug(TAG, "on destroy")
    }

    /**
     * Only the "start" and "stop" actions are handled. A null intent, as when the system restarts
     * a sticky service, or any other action changes nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "start" -> {
                // A repeated start while a socket exists, whether connected or not, is ignored, so
                // listeners are not attached twice.
                if (socket == null) {
                    val uri = BuildConfig.CHAT_URL

                    val options = IO.Options().apply {
                        // Uses the websocket transport only, with no polling fallback, on the
                        // /chat path of the configured server URL.
                        transports = arrayOf("websocket")
                        path = "/chat"
                    }

                    socket = IO.socket(uri, options)

                    // Listeners are bound before connect so the first connect event, which
                    // triggers authentication, reaches its handler.
                    socketBindings.forEach {
                        it.attach()
                    }

                    socket?.connect()
                }
            }
            "stop" -> {
                socket?.disconnect()
                // Cleared so that a later "start" opens a new connection.
                socket = null
                stopSelf()
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The restart
        // intent is null, so a new "start" is needed before a socket exists again.
        return START_STICKY
    }

    /**
     * Fetches one conversation by id and adjusts it like createConversation does, but it does not
     * call onConversationReceived.
     */
    protected fun getConversation(
        chatId: String,
        callback: (JsonObject?) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val eventBody = org.json.JSONObject().apply {
            put("id", chatId)
        }

        emitEventWithData("get conversation", eventBody, { data ->
            data?.let { handleConversation(it) }
            callback(data)
        }, onError)
    }

    protected fun getConversations(callback: (JsonArray) -> Unit, onError: (Throwable) -> Unit) {
        // If the reply or its data field is missing, neither the callback nor onError is called.
        emitEvent("get conversations", { data ->
            data?.get("data")?.asJsonArray?.let { chatsData ->
                chatsData.toJsonObjects().forEach {
                    handleConversation(it)
                }

                callback(chatsData)
            }
        }, onError)
    }

    /**
     * Fetches one message by its id within a chat. If the reply's chat message was sent by the
     * current user, its isRead flag is set true before the callback, the same rule getMessages
     * applies.
     */
    protected fun getMessage(
        chatId: String,
        messagesId: String,
        callback: (JsonObject?) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val eventBody = org.json.JSONObject().apply {
            put("id", messagesId)
            put("conversation", chatId)
        }
        emitEventWithData("get message", eventBody, { chatMessage ->
            val chat = chatMessage?.getChatMessage()

            if (chat != null && chat.senderId == session.userId) {
                chat.isRead = true
            }

            callback(chatMessage)
        }, onError)
    }

    /**
     * The body carries only the filters that were given, and query_mode is always sent, "contain"
     * by default. The callback receives the reply's data array, or null when the reply or its data
     * field is missing.
     */
    protected fun getParticipants(
        conversationId: String? = null,
        page: String? = null,
        query: String? = null,
        queryMode: String = "contain",
        callback: (JsonArray?) -> Unit,
        onError: (Throwable) -> Unit = {}
    ) {
        val eventBody = org.json.JSONObject().apply {
            if (conversationId != null) {
                put("conversation", conversationId)
            }
            if (page != null) {
                put("page", page)
            }
            if (query != null) {
                put("query", query)
            }
            put("query_mode", queryMode)
        }
        emitEventWithData("get participants", eventBody, { data ->
            data?.get("data")?.asJsonArray.let { dataList ->
                callback(dataList)
            }
        }, onError)
    }


    /**
     * Sends the chat and message ids as two separate arguments rather than a JSON body, and skips
     * the isConnected check. With no socket nothing is sent and no hook runs.
     */
    protected fun markMessageRead(chatId: String, messageId: String) {
        socket?.emit("message read", chatId, messageId, Ack {
            onMessageRead(chatId)
        })
    }

    /**
     * Unlike the other requests, this one handles its own ack. It turns the reply into a list of
     * copied items typed chatMessage, marks the current user's own messages read and sets
     * date-separator flags.
     */
    protected fun getMessages(
        conversationId: String,
        messageId: String?,
        page: String?,
        callback: (JsonArray) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        if (isConnected()) {
            socket?.let { socket ->
                val eventBody = JSONObject().apply {
                    put("conversation", conversationId)
                    if (messageId != null) {
                        put("message", messageId)
                    }
                    if (page != null) {
                        put("page", page)
                    }
                }

                socket.emit(
                    "get messages",
                    eventBody,
                    Ack { args ->
                        val success = args.getOrNull(0) as? Boolean ?: false

                        if (success) {
                            // The reply is parsed only on success. A successful reply without a
                            // data array yields an empty list.
                            val response = args.getOrNull(1)?.let { ChatService.parse(it) }
                            val postList = JsonArray()

                            response?.get("data")?.asJsonArray?.let { posts ->
                                var previousObject: JsonObject? = null
                                var previousDateTime: Calendar? = null

                                posts.toJsonObjects().forEach {
                                    val dateTime = it.timestamp?.calendar
                                    // Each item is deep-copied, so the type, read and date changes
                                    // land only in the list handed to the callback, not in the
                                    // parsed response.
                                    val nextObject = it.deepCopy()
                                    nextObject.setType("chatMessage")
                                    val chat = nextObject.getChatMessage()

                                    chat?.let { chatMessage ->
                                        if (chatMessage.senderId == session.userId) {
                                            chatMessage.isRead = true
                                        }
                                    }

                                    // Each item's showDate flag is decided only once the next item
                                    // is seen: it is true when the two timestamps fall on
                                    // different days. For example, timestamps day1, day1, day2
                                    // give false, true, and then true for the last item. If either
                                    // timestamp is missing, the flag is false.
                                    if (previousObject != null) {
                                        previousObject?.showDate =
                                            previousDateTime != null && dateTime != null && !previousDateTime!!.isSameDay(
                                                dateTime
                                            )
                                    }

                                    postList.add(nextObject)

                                    previousObject = nextObject
                                    previousDateTime = dateTime
                                }
                            }

                            // An empty list gives null here, so nothing is set.
                            postList.lastOrNull().let {
                                it?.asJsonObject?.showDate = true
                            }

                            callback(postList)
                        } else {
                            onError(RuntimeException())
                        }

                    }
                )
            }
        } else {
            // Offline requests fail at once with UnknownHostException, the same signal the shared
            // emit helpers use.
            onError(UnknownHostException())
        }

    }
}
