/*
 * Binds to PICommunityService and forwards chat, message and LiveData observer calls to its
 * binder. A ServiceConnectionHandler holds the binder, a ConnectionState and a queue of actions.
 * bind() moves the state to CONNECTING, and calls made in that window are queued until
 * onServiceConnected stores the binder and drains the queue. Calls made while unbound, or during
 * or after unbinding, are dropped rather than queued. Subclasses can override onConnected and
 * onDisconnected to react when the binder arrives or the service goes away.
 */
package com.zenrivel.mobile.community

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.ChatMessages
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.ui.viewmodel.RegistrationAction
import java.util.LinkedList

open class CommunityServiceConnector(private val context: Context) {
  private val connection = ServiceConnectionHandler()

  // Runs the action now when connected, or once the pending connection is up.
  private fun ensureConnected(action: () -> Unit) {
    // In INIT, DISCONNECTED or DISCONNECTING the action is silently discarded; only CONNECTING
    // queues it.
    when (connection.state) {
      ConnectionState.INIT,
      ConnectionState.DISCONNECTED,
      ConnectionState.DISCONNECTING -> return

      ConnectionState.CONNECTED -> action()

      // The queued wrapper repeats this check when the queue drains, so the action runs only if
      // the state is CONNECTED by then.
      ConnectionState.CONNECTING -> connection.addPendingAction { ensureConnected(action) }
    }
  }

  private fun findService() = connection.service

  protected open fun onConnected() {}

  protected open fun onDisconnected() {}

  /**
   * Returns false and does nothing while a connection is pending, up or being torn down; otherwise
   * it returns what bindService returns.
   */
  fun bind(): Boolean {
    return when (connection.state) {
      ConnectionState.CONNECTING,
      ConnectionState.CONNECTED,
      ConnectionState.DISCONNECTING -> false

      ConnectionState.INIT,
      ConnectionState.DISCONNECTED -> {
        // The state is set before bindService so that calls arriving before onServiceConnected are
        // queued instead of dropped.
        connection.state = ConnectionState.CONNECTING
        PICommunityService.start(context)
        context.bindService(
          Intent(context, PICommunityService::class.java).also {
            it.action = "start"
          },
          connection,
          Context.BIND_IMPORTANT
        )
      }
    }
  }

  /**
   * Unbinding while CONNECTING is deferred by queuing a retry that runs after the binder arrives,
   * so the connection is briefly established and then released.
   */
  fun unbind() {
    when (connection.state) {
      ConnectionState.INIT,
      ConnectionState.DISCONNECTED,
      ConnectionState.DISCONNECTING -> return

      ConnectionState.CONNECTED -> {
        connection.state = ConnectionState.DISCONNECTING
        // The binder is cleared before unbindService, so findService returns null and forwarding
        // calls become no-ops.
        connection.service = null
        context.unbindService(connection)
        connection.state = ConnectionState.DISCONNECTED
      }

      else -> connection.addPendingAction { unbind() }
    }
  }

  // message api
  fun sendMessage(id: String, message: String?) {
    ensureConnected {
      findService()?.refreshChatById(id, message)
    }
  }

  fun removeChat(id: String) {
    ensureConnected {
      findService()?.loadChat(id)
    }
  }

  fun refresh() {
    ensureConnected {
      findService()?.refreshChats()
    }
  }

  fun updateChat(id: String?, data: String?) {
    ensureConnected {
      findService()?.requestChatInfo(id, data)
    }
  }

  fun deleteMessage(id: String, channel: String) {
    ensureConnected {
      findService()?.deleteMessage(id, channel)
    }
  }

  /**
   * Unlike the other calls, this skips ensureConnected, so it does nothing unless the binder is
   * already set, and neither callback is invoked in that case.
   */
  fun fetchUser(id: String, consumer: (JsonObject) -> Unit, onError: (Throwable) -> Unit) {
    findService()?.fetchUser(id, consumer, onError)
  }

  fun postMessage(content: JsonObject, onError: (Throwable) -> Unit) {
    ensureConnected {
      findService()?.postMessage(content, onError)
    }
  }

  // Live Data API
  fun observeState(owner: LifecycleOwner, observer: Observer<RegistrationAction>) {
    ensureConnected {
      findService()?.observeState(owner, observer)
    }
  }

  fun observeMessages(
    id: String,
    dateTime: String?,
    owner: LifecycleOwner,
    observer: Observer<PIResponse<ChatMessages>>
  ) {
    ensureConnected {
      findService()?.observeMessages(id, dateTime, owner, observer)
    }
  }

  fun observeChats(owner: LifecycleOwner, observer: Observer<PIResponse<JsonArray>>) {
    ensureConnected {
      findService()?.observeChats(owner, observer)
    }
  }

  fun observeUnreadCount(owner: LifecycleOwner, observer: Observer<Int>) {
    ensureConnected {
      findService()?.observeUnreadCount(owner, observer)
    }
  }

  fun observeChat(id: String, owner: LifecycleOwner, observer: Observer<PIResponse<JsonObject>>) {
    ensureConnected {
      findService()?.observeChat(id, owner, observer)
    }
  }

  fun observeMessage(
    id: String,
    channel: String,
    owner: LifecycleOwner,
    observer: Observer<PIResponse<JsonObject>>
  ) {
    ensureConnected {
      findService()?.observeMessage(id, channel, owner, observer)
    }
  }

  fun observeTyping(owner: LifecycleOwner, observer: Observer<Boolean>) {
    ensureConnected {
      findService()?.observeTyping(owner, observer)
    }
  }

  fun observeParticipants(
    id: String?,
    owner: LifecycleOwner,
    observer: Observer<PIResponse<JsonArray>>
  ) {
    ensureConnected {
      findService()?.observeParticipants(id, owner, observer)
    }
  }

  internal enum class ConnectionState {
    INIT,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
  }

  /**
   * Holds the state shared by bind/unbind in the outer class and by the system connection
   * callbacks, which both read and write it.
   */
  private inner class ServiceConnectionHandler : ServiceConnection {
    var service: PICommunityService.PICommunityBinder? = null
    var state = ConnectionState.INIT
    private val pendingActions = LinkedList<() -> Unit>()

    fun addPendingAction(action: () -> Unit) {
      pendingActions.add(action)
    }

    override fun onServiceConnected(p0: ComponentName?, binder: IBinder?) {
      // The cast throws if the binder is null or of another type.
      service = binder as PICommunityService.PICommunityBinder
      // CONNECTED must be set before draining the queue, because each queued wrapper re-enters
      // ensureConnected. Under CONNECTING it would add to pendingActions while forEach is
      // iterating it.
      state = ConnectionState.CONNECTED

      // Actions run in the order they were queued.
      pendingActions.forEach { it() }
      // queued actions run only once
      pendingActions.clear()

      this@CommunityServiceConnector.onConnected()
    }

    // Received only when the service is gone for some reasons
    override fun onServiceDisconnected(p0: ComponentName?) {
      // The binder is still set only if unbind() was not called, so the binding is released here
      // and a later bind() can start fresh from DISCONNECTED.
      if (service != null) {
        service = null
        context.unbindService(this)
      }

      state = ConnectionState.DISCONNECTED

      this@CommunityServiceConnector.onDisconnected()
    }
  }
}
