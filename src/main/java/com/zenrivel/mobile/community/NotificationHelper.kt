/*
 * Builds and posts chat message notifications, either at once or after a delay, with one
 * notification per chat. scheduleNotification keys a delayed Runnable by the message's chat id,
 * replacing any Runnable still pending for that chat, and that Runnable calls showNotification.
 * Posted notifications use the chat id as their tag, so cancel can remove both the pending
 * Runnable and the shown notification for a chat.
 */
package com.zenrivel.mobile.community

import com.zenrivel.mobile.repository.getName
import com.zenrivel.mobile.repository.getTitle
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.main.MainActivity
import java.util.HashMap

class NotificationHelper(private val context: Context, private val filter: (String) -> Boolean) {
  private val notificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /**
   * Handler() uses the Looper of the thread that constructs this helper, so delayed notifications
   * run on that thread.
   */
  private val handler = Handler()
  private val pendingRunnables = HashMap<String?, Runnable>()

  fun cancel(id: String) {
    pendingRunnables.remove(id)?.let { handler.removeCallbacks(it) }
    notificationManager.cancel(id, 0)
  }

  fun showNotification(message: JsonObject) {
    val notification = NotificationCompat.Builder(context, "default").apply {
      val chat = PostUtils.asObject(PostUtils.getConversation(message))
      val groupName = chat.getTitle()?.let {
        context.getString(R.string.channel_title, it)
      }

      // The title falls back from the chat's own title to a direct-message title with the sender
      // name, then to the app name.
      val title = groupName ?: if (PostUtils.getType(chat) == "direct") {
        context.getString(
          R.string.direct_message_title,
          PostUtils.getSender(message).getName()
        )
      } else {
        context.getString(R.string.app_name)
      }

      val body = if (PostUtils.getType(chat) == "direct") {
        PostUtils.getText(message)

      } else {
        // Non-direct chats prefix the text with the sender name, or with an anonymous label if the
        // name is null.
        val sender = PostUtils.getSender(message).getName() ?: context.getString(R.string.anonymous)
        context.getString(
          R.string.community_notification_format_string,
          sender,
          PostUtils.getText(message)
        )
      }

      setSmallIcon(R.drawable.ic_app_notification_icon)
      setColor(ContextCompat.getColor(context, R.color.colorPrimary))
      setContentTitle(title)
      setContentText(body)

      // The extra carries a JSON payload built from the message's chat id and id, so the activity
      // can open that chat.
      val intent = Intent(context, MainActivity::class.java)
      intent.putExtra(
        "pi_payload",
        JsonObject().apply {
          PostUtils.setChatChannelId(this, PostUtils.getChatId(message))
          PostUtils.setChatUsername(this, PostUtils.getId(message))
        }.toString()
      )

      intent.action = "com.zenrivel.mobile.OPEN_CHAT"

      // The request code comes from the chat id, so each chat keeps its own PendingIntent and
      // FLAG_UPDATE_CURRENT only refreshes that chat's payload.
      setContentIntent(
        PendingIntent.getActivity(
          context,
          PostUtils.getChatId(message).hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      )
      setCategory("msg")
    }.build()

    // The tag is the chat id and the id is 0, so a newer message replaces that chat's earlier
    // notification.
    notificationManager.notify(PostUtils.getChatId(message), 0, notification)
  }

  fun scheduleNotification(message: JsonObject, delay: Long) {
    // Removing first debounces each chat: with a delay of 3000, messages at 0 ms and 1000 ms for
    // one chat yield a single notification at about 4000 ms.
    pendingRunnables.remove(PostUtils.getChatId(message))?.let { handler.removeCallbacks(it) }

    // only chat types accepted by the filter get a notification
    val chatType = PostUtils.getType(PostUtils.asObject(PostUtils.getConversation(message)))
    // A rejected or missing type returns only after the removal above, so it still cancels a
    // pending notification for that chat.
    if (chatType == null || !filter(chatType)) return

            val runnable = Runnable {
                showNotification(message)
                // Once the notification is shown, the map entry is dropped, so a later cancel only
                // clears the posted notification.
                pendingRunnables.remove(PostUtils.getChatId(message))
            }
            pendingRunnables[PostUtils.getChatId(message)] = runnable
            handler.postDelayed(runnable, delay)
    }
  }
