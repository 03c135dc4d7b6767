package com.zenrivel.mobile.ui.community

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.community.CommunityServiceConnector
import com.zenrivel.mobile.community.PICommunityService
import com.zenrivel.mobile.repository.ChatMessages
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.ui.viewmodel.RegistrationAction
import com.zenrivel.mobile.ui.welcome.WelcomeActivity
import java.util.concurrent.CopyOnWriteArrayList

abstract class CommunityActivity2 : AppCompatActivity() {

    /**
     * Built on first use rather than at field initialisation, so the connector is handed this
     * activity once it is being created.
     */
    private val connectionLazy = lazy {
        CommunityConnection()
    }

    val connection by connectionLazy

    protected fun sendTextMessage(chatId: String, text: String?) {
        connection.sendMessage(chatId, text)
    }

    protected fun leaveChat(chatId: String) {
        connection.removeChat(chatId)
    }

    protected fun openDirectChat(chatId: String?, name: String?) {
        connection.updateChat(chatId, name)
    }

    protected fun deleteMessage(chatId: String, messageId: String) {
        connection.deleteMessage(chatId, messageId)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // bind() runs here and again in onStart, so the first start calls it twice; after
        // returning from the background only onStart rebinds.
        connection.bind()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after the superclass teardown and pairs with the bind() calls above.
        connection.unbind()
    }

    override fun onStart() {
        super.onStart()
        connection.bind()
    }

    protected fun createDirectChat(userId: String, success: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
        connection.fetchUser(userId, success, onError)
    }


    protected fun sendMessage(message: JsonObject, onError: (Throwable) -> Unit) {
        connection.postMessage(message, onError)
    }

    protected fun observeChat(chatId: String, since: String?, observer: Observer<PIResponse<ChatMessages>>) {
        connection.observeMessages(chatId, since, this, observer)
    }

    protected fun observeUnreadCount(observer: Observer<Int>) {
        connection.observeUnreadCount(this, observer)
    }

    protected fun observeMessages(chatId: String, observer: Observer<PIResponse<JsonObject>>) {
        connection.observeChat(chatId, this, observer)
    }

    protected fun observeMessage(chatId: String, messageId: String, observer: Observer<PIResponse<JsonObject>>) {
        connection.observeMessage(chatId, messageId, this, observer)
    }

    protected fun observeConnected(observer: Observer<Boolean>) {
        connection.observeTyping(this, observer)
    }

    protected fun observeChatList(me: String?, observer: Observer<PIResponse<JsonArray>>) {
        connection.observeParticipants(me, this, observer)
    }


    protected open fun onConnected() {

    }

    protected open fun onDisconnected() {

    }

    inner class CommunityConnection : CommunityServiceConnector(this@CommunityActivity2) {

        /**
         * Copy-on-write lets listeners be added or removed, for example by a fragment detaching,
         * while onConnected walks a snapshot of the list.
         */
        private val listeners = CopyOnWriteArrayList<() -> Unit>()
        private var connected = false
            private set

        fun addConnectedListener(listener: () -> Unit) {
            listeners.add(listener)
        }

        fun removeConnectedListener(listener: () -> Unit) {
            listeners.remove(listener)
        }

        override fun onConnected() {
            super.onConnected()
            // Set before any callback runs, so listeners and the activity hook already see
            // isConnected() as true.
            connected = true

            listeners.forEach {
                it.invoke()
            }
            this@CommunityActivity2.onConnected()
            // A state observer is registered on every connect and is tied to this activity's
            // lifecycle. A null state is ignored.
            observeState(this@CommunityActivity2, Observer {
                it?.let {
                    when (it) {
                        RegistrationAction.LOGIN -> {
                            // NEW_TASK together with CLEAR_TASK replaces the whole task, this
                            // activity included, with the welcome screen. The service is stopped
                            // after the launch.
                            this@CommunityActivity2.startActivity(
                                Intent(this@CommunityActivity2, WelcomeActivity::class.java).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                                )
                            )
                            PICommunityService.stop(this@CommunityActivity2)
                        }
                        RegistrationAction.CLOSE -> {
                            // CLOSE stops the service and finishes only this activity. Every other
                            // action is ignored.
                            PICommunityService.stop(this@CommunityActivity2)
                            finish()
                        }
                        else -> {
                        }
                    }
                }
            })
        }

        override fun onDisconnected() {
            super.onDisconnected()
            // The subclass hook runs while the flag is still true; the flag is cleared only
            // afterwards.
            this@CommunityActivity2.onDisconnected()
            connected = false
        }

        fun isConnected(): Boolean {
            return connected
        }
    }

}
