/*
 * Turns the chat socket's hooks into live data that bound screens observe through
 * PICommunityBinder. The hooks run on the socket's thread, so they post values, and notification
 * work is handed to the main thread through a Handler. Each thread or thread head a screen asks
 * for is remembered in loads under a key, and onAuthenticated runs them all again after reloading
 * the chat list. An incoming message goes to its open thread, raises the reply count of its parent
 * in the chat's top-level thread, refreshes the chat list and unread count, and may schedule a
 * notification.
 */
package com.zenrivel.mobile.community

import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.ChatAction
import com.zenrivel.mobile.repository.ChatMessages
import com.zenrivel.mobile.repository.MessageThreadStore
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.ResponseLiveData
import com.zenrivel.mobile.repository.senderId
import com.zenrivel.mobile.ui.viewmodel.RegistrationAction
import com.zenrivel.mobile.util.toJsonObjects
import java.util.concurrent.ConcurrentHashMap

/**
 * The chat service: the socket of ChatService kept as live data that bound screens observe through
 * CommunityServiceConnector. The socket's hooks run on its own thread, so values are posted.
 */
class PICommunityService : ChatService() {

    companion object {
        fun start(context: Context) = send(context, "start")

        fun stop(context: Context) = send(context, "stop")

        /** On sign-out: the socket closes and the service ends. */
        fun disconnect(context: Context) = stop(context)

        /**
         * If startService throws IllegalStateException, the catch swallows it, so the caller gets
         * no sign that the action was not delivered.
         */
        private fun send(context: Context, action: String) {
            try {
                context.startService(Intent(context, PICommunityService::class.java).setAction(action))
            } catch (e: IllegalStateException) {
                // not allowed to start while the app is in the background
            }
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Built on first use, and every use is inside main.post, so it is made and used on the main
     * thread. The lambda maps a channel key to the session's switch, and any key other than the
     * three listed uses the other-notifications switch.
     */
    private val notifications by lazy {
        NotificationHelper(this) {
            when (it) {
                "direct" -> session.isDirectNotificationEnabled
                "pod" -> session.isPodNotificationEnabled
                "announcements" -> session.isAnnouncementsNotificationEnabled
                else -> session.isOtherNotificationEnabled
            }
        }
    }

    private val state = MutableLiveData<RegistrationAction>()
    private val connected = MutableLiveData<Boolean>()
    private val unreadCount = MutableLiveData<Int>()
    private val chats = ResponseLiveData<JsonArray>()
    private val chat = HashMap<String, ResponseLiveData<JsonObject>>()
    private val parents = HashMap<String, ResponseLiveData<JsonObject>>()
    /**
     * Keyed by a nullable id, so every request with a null id shares one store.
     */
    private val participants = HashMap<String?, ResponseLiveData<JsonArray>>()

    /** A chat's messages (thread null) or the replies of one of its messages. */
    private val threads = ConcurrentHashMap<String, MessageThreadStore>()

    /**
     * A null parent becomes the text "null" in the key. For example, chat c1 with no parent gives
     * "c1/null", the key onMessageReceived reads for the top-level thread.
     */
    private fun thread(chatId: String, parentId: String?) = threads.getOrPut("$chatId/$parentId") { MessageThreadStore() }

    /** The threads and thread heads asked for, loaded again on each sign-in of the socket. */
    private val loads = ConcurrentHashMap<String, () -> Unit>()

    /**
     * The loader is stored before it runs, so asking again with the same key replaces the older
     * loader instead of adding a second one.
     */
    private fun load(key: String, load: () -> Unit) {
        loads[key] = load
        load()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> ResponseLiveData<T>.observe(owner: LifecycleOwner, observer: Observer<PIResponse<T>>) =
        (this as LiveData<PIResponse<T>>).observe(owner, observer)

    override fun onBind(intent: Intent?): IBinder = PICommunityBinder()

    override fun onNoAuthSession() = state.postValue(RegistrationAction.LOGIN)

    /**
     * Only this hook sets connected to true. The stored loads replay after loadChats, so every
     * thread opened before a reconnect is fetched again.
     */
    override fun onAuthenticated() {
        connected.postValue(true)
        loadChats()
        loads.values.forEach { it() }
    }

    /**
     * Any connection change marks the socket as not connected until the next onAuthenticated.
     */
    override fun onConnectionChanged() = connected.postValue(false)

    override fun onConversationReceived(conversation: JsonObject) = loadChats()

    override fun onMessageRead(chatId: String) {
        main.post { notifications.cancel(chatId) }
        loadChats()
    }

    override fun onMessageReceived(message: JsonObject) {
        val chatId = PostUtils.getChatId(message) ?: return
        val parentId = PostUtils.getParentId(message)
        // Indexing threads directly, instead of calling thread(), creates no store, so a message
        // for a thread nobody opened is not kept.
        val store = threads["$chatId/$parentId"]
        store?.addMessage(message)
        // The reply count grows only when the chat's top-level thread store already exists.
        parentId?.let { threads["$chatId/null"]?.incrementReplies(it) }
        loadChats()
        // A message from someone else is told of unless its thread is on screen.
        if (message.senderId != session.userId && store?.hasActiveObservers() != true) {
            main.post { notifications.scheduleNotification(message, 1000) }
        }
    }

    override fun onUserStatusChanged(userId: String, active: Boolean) {
        threads.values.forEach { it.setUserStatus(userId, active) }
        loadChats()
    }

    private fun loadChats() {
        getConversations({ list ->
            chats.setResult(list)
            // Conversations with no unread count count as zero. For example, counts 2, missing and
            // 3 give 5.
            unreadCount.postValue(list.toJsonObjects().sumBy { PostUtils.getUnreadCount(it) ?: 0 })
        }, chats::setError)
    }

    inner class PICommunityBinder : Binder() {
        /**
         * message is the parent id, and null means the chat's top-level messages. The key matches
         * the one observeMessages uses for the same pair.
         */
        fun refreshChatById(id: String, message: String?) {
            val store = thread(id, message)
            load("$id/$message") {
                store.setLoading()
                getMessages(id, message, null, { store.setResult(ChatMessages(ChatAction.DEFAULT, it)) }, store::setError)
            }
        }

        fun loadChat(id: String) {
            val store = chat.getOrPut(id) { ResponseLiveData() }
            getConversation(id, { it?.let(store::setResult) }, store::setError)
        }

        fun refreshChats() = loadChats()

        /**
         * setLoading comes before the request so observers see the loading state until the answer
         * arrives.
         */
        fun requestChatInfo(id: String?, data: String?) {
            val store = participants.getOrPut(id) { ResponseLiveData() }
            store.setLoading()
            getParticipants(conversationId = id, query = data, callback = { it?.let(store::setResult) }, onError = store::setError)
        }

        fun deleteMessage(id: String, channel: String) = markMessageRead(id, channel)

        fun fetchUser(id: String, consumer: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
            // Both outcomes are posted to the main thread. A null conversation reaches neither
            // callback.
            createConversation(id, { main.post { it?.let(consumer) } }, { main.post { onError(it) } })
        }

        fun postMessage(content: JsonObject, onError: (Throwable) -> Unit) = sendMessage(content) { main.post { onError(it) } }

        fun observeState(owner: LifecycleOwner, observer: Observer<RegistrationAction>) = state.observe(owner, observer)

        /**
         * dateTime is used as the parent id of the thread key, so this observes the store that
         * refreshChatById(id, dateTime) fills.
         */
        fun observeMessages(id: String, dateTime: String?, owner: LifecycleOwner, observer: Observer<PIResponse<ChatMessages>>) =
            thread(id, dateTime).observe(owner, observer)

        fun observeChats(owner: LifecycleOwner, observer: Observer<PIResponse<JsonArray>>) = chats.observe(owner, observer)

        fun observeUnreadCount(owner: LifecycleOwner, observer: Observer<Int>) = unreadCount.observe(owner, observer)

        fun observeChat(id: String, owner: LifecycleOwner, observer: Observer<PIResponse<JsonObject>>) =
            chat.getOrPut(id) { ResponseLiveData() }.observe(owner, observer)

        fun observeMessage(id: String, channel: String, owner: LifecycleOwner, observer: Observer<PIResponse<JsonObject>>) {
            val store = parents.getOrPut("$id/$channel") { ResponseLiveData() }
            store.observe(owner, observer)
            // The "/head" suffix keeps this loader apart from the thread loader stored under
            // "$id/$channel", so both are replayed.
            load("$id/$channel/head") { getMessage(id, channel, { it?.let(store::setResult) }, store::setError) }
        }

        /**
         * Delivers the connection flag, true after sign-in and false after any connection change.
         */
        fun observeTyping(owner: LifecycleOwner, observer: Observer<Boolean>) = connected.observe(owner, observer)

        fun observeParticipants(id: String?, owner: LifecycleOwner, observer: Observer<PIResponse<JsonArray>>) =
            participants.getOrPut(id) { ResponseLiveData() }.observe(owner, observer)
    }
}
