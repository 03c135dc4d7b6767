/*
 * Runs the chat screens under Robolectric against a backend that a second signed-in peer also
 * uses. It covers the community tab's direct-message list, a conversation's paging, sending,
 * mentions and read state, the new-chat search, notifications while no chat is open, and token
 * renewal and sign-out. setUp signs ann in, builds a ChatFixture and hands over the media service,
 * and tearDown closes the peer and destroys the fixture. Checks wait with until because the
 * service answers asynchronously. next reads the intents that a screen started.
 */
package com.zenrivel.mobile.ui.community

import android.app.Activity
import android.content.Intent
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.zenrivel.mobile.media.handMediaService
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.community.ChatFixture
import com.zenrivel.mobile.community.Peer
import com.zenrivel.mobile.until
import com.zenrivel.mobile.community.PICommunityService
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.community.chat.ChatActivity
import com.zenrivel.mobile.ui.community.chat.ChatThreadAdapter
import com.zenrivel.mobile.ui.community.chat.NewChatActivity
import com.zenrivel.mobile.ui.main.MainActivity
import com.zenrivel.mobile.ui.welcome.WelcomeActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stub.backend.BackendServer
import java.util.concurrent.TimeUnit

/** The chat's screens as the program reaches them, on the chat and backend stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var bob: Peer
    private lateinit var annId: String
    private lateinit var chat: ChatFixture

    @Before
    fun setUp() {
        StandIn.fresh()
        bob = Peer("bob@example.com")
        // annId is the app user's id, which the peer addresses new conversations to.
        annId = ChatFixture.signIn("ann@example.com")
        chat = ChatFixture()
        handMediaService()
    }

    @After
    fun tearDown() {
        bob.close()
        chat.destroy()
    }

    /**
     * The peer opens a conversation with the app's user and returns its id. The !! fails the test
     * if the call gets no answer.
     */
    private fun bobsChat() = bob.call("new conversation", JSONObject().put("user", annId))!!.getString("id")

    /**
     * Collects the text of visible TextViews depth first in child order, so hidden badges and
     * labels are left out of comparisons.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** [type] started with [intent], its service started as the app starts it. */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { chat.deliver() }

    /**
     * Pops the next intent the activity started, or null when none is queued. Each call consumes
     * one intent.
     */
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity

    /**
     * A getter, so each read takes the notification manager's current shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun chatScreen(chatId: String, messageId: String? = null) = open(ChatActivity::class.java,
        Intent(app, ChatActivity::class.java).putExtra("extra_chat_id", chatId).putExtra("extra_message_id", messageId))

    /**
     * Reads the adapter's threads rather than the views, so it also sees messages that are not
     * laid out. It is null while threads is null.
     */
    private fun shown(screen: Activity) = (screen.findViewById<RecyclerView>(R.id.messages_layout).adapter as ChatThreadAdapter)
        .threads?.map { PostUtils.getText(it.asJsonObject) }

    /**
     * Waits until some attached child row shows the text, then returns the first such row. Rows
     * scrolled out of the RecyclerView are not searched.
     */
    private fun row(list: RecyclerView, text: String): View {
        until { (0 until list.childCount).any { texts(list.getChildAt(it)).contains(text) } }
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }
    }

    /** The newest messages as bob gets them. */
    private fun bobsPage(chatId: String) = bob.call("get messages", JSONObject().put("conversation", chatId))!!
        .getJSONArray("data").let { data -> (0 until data.length()).map { data.getJSONObject(it) } }

    @Test
    fun theCommunityTabListsDirectMessagesWithUnreadCountsAndOpensOne() {
        val chatId = bobsChat()
        bob.send(chatId, "hi")
        bob.send(chatId, "there?")
        val main = open(MainActivity::class.java)
        main.findViewById<View>(R.id.community).performClick()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        // The last tab is the one whose direct-chat list and unread badge the checks below read.
        tabs.getTabAt(tabs.tabCount - 1)!!.select()

        val badge = main.findViewById<TextView>(R.id.total_unread_count)
        until { badge.visibility == View.VISIBLE && badge.text == "2" }
        val list = main.findViewById<ViewGroup>(R.id.direct_chats_container)
        // One row, showing the peer's name and the unread count of the two messages sent above.
        until { texts(list) == listOf("bob", "2") }
        list.getChildAt(0).performClick()
        assertEquals(chatId, next(main).getStringExtra("extra_chat_id"))
        main.findViewById<View>(R.id.add_new).performClick()
        assertEquals(NewChatActivity::class.java.name, next(main).component!!.className)
    }

    @Test
    fun aConversationShowsItsNewestPageSendsReceivesMentionsAndIsMarkedRead() {
        val chatId = bobsChat()
        repeat(25) { bob.send(chatId, "m$it") }
        val screen = chatScreen(chatId)
        // 25 messages were sent but only 20 show, because the first page holds the newest 20.
        until { shown(screen)?.size == 20 }
        assertEquals(listOf("m24", "m23"), shown(screen)!!.take(2))
        until { screen.findViewById<Toolbar>(R.id.toolbar).title?.contains("bob") == true }
        var unread = -1
        // Opening the conversation marks it read, so the service's unread count must reach 0.
        chat.bind().connector.observeUnreadCount(chat.owner, Observer { unread = it })
        until { unread == 0 }

        val input = screen.findViewById<EditText>(R.id.message_input)
        input.setText("  ")
        screen.findViewById<View>(R.id.send).performClick()
        // Blank input is not sent, so the two spaces stay in the field.
        assertEquals("  ", input.text.toString())
        input.setText("")
        input.append("@bo")
        row(screen.findViewById(R.id.mention_list), "bob").performClick()
        // Typing @bo offers the peer in the mention list. Picking the peer completes the name and
        // adds a trailing space.
        assertEquals("@bob ", input.text.toString())
        input.append("hi")
        screen.findViewById<View>(R.id.send).performClick()
        val sent = row(screen.findViewById(R.id.messages_layout), "@bob hi")
        // On the peer's side, the newest page now starts with the sent message, ahead of m24.
        assertEquals(listOf("@bob hi", "m24"), bobsPage(chatId).take(2).map { it.getString("text") })
        sent.findViewById<View>(R.id.message_layout).performClick()
        // A tap on the sent message opens its thread, passing the server's id for that message.
        assertEquals(bobsPage(chatId)[0].getString("id"), next(screen).getStringExtra("extra_message_id"))
        bob.send(chatId, "back")
        until { shown(screen)!!.first() == "back" }
        // Runs two seconds of delayed work so any notification would already be posted.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(0, notifications.size()) // its thread is on screen
    }

    @Test
    fun aReplyTheServerRefusesIsToldOf() {
        val chatId = bobsChat()
        // A thread screen for a message id the server does not know. Sending a reply there must
        // end in the generic error toast.
        val screen = chatScreen(chatId, "unknown")
        val input = screen.findViewById<EditText>(R.id.message_input)
        until { input.isShown && input.isEnabled }
        input.setText("hi")
        screen.findViewById<View>(R.id.send).performClick()
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.something_went_wrong) }
    }

    @Test
    fun newChatFindsAUserAndOpensTheConversation() {
        chat.bind()
        val screen = open(NewChatActivity::class.java)
        screen.findViewById<EditText>(R.id.queryView).setText("bo")
        row(screen.findViewById(R.id.list), "bob").performClick()
        assertEquals("bob", screen.findViewById<TextView>(R.id.user_name).text.toString())
        screen.findViewById<View>(R.id.start_chat).performClick()
        // start_chat creates the conversation and finishes the screen. The conversation is then
        // read back from the peer's side to compare ids.
        until { screen.isFinishing }
        val chatId = bob.call("get conversations")!!.getJSONArray("data").getJSONObject(0).getString("id")
        assertEquals(chatId, next(screen).getStringExtra("extra_chat_id"))
    }

    @Test
    fun aMessageWhileTheChatIsClosedIsNotifiedAndTheTapOpensItThroughMainActivity() {
        val chatId = bobsChat()
        chat.bind()
        open(MainActivity::class.java)
        val messageId = bob.send(chatId, "ping")
        // A message in another chat is notified beside it; each notification keeps its own chat.
        val cal = Peer("cal@example.com")
        try {
            cal.send(cal.call("new conversation", JSONObject().put("user", annId))!!.getString("id"), "pong")
            // Each turn advances the main looper by one second, so delayed notification work runs,
            // until both notifications exist.
            until {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                notifications.allNotifications.size == 2
            }
        } finally {
            cal.close()
        }
        // Notifications are looked up by chat id as the tag with id 0. The content intent of the
        // first conversation's notification is what a tap would send.
        val tap = shadowOf(notifications.getNotification(chatId, 0).contentIntent).savedIntent
        val main = open(MainActivity::class.java, tap)
        // Drains every intent MainActivity started and keeps only those aimed at ChatActivity.
        val opened = generateSequence { next(main) }.filter { it.component?.className == ChatActivity::class.java.name }.toList()
        // the chat, and above it the message's thread
        assertEquals(setOf(chatId to null, chatId to messageId),
            opened.map { it.getStringExtra("extra_chat_id") to it.getStringExtra("extra_message_id") }.toSet())
        // The intent carrying a message id is the thread's intent.
        val thread = open(ChatActivity::class.java, opened.first { it.getStringExtra("extra_message_id") != null })
        row(thread.findViewById(R.id.messages_layout), "ping")
        assertEquals("Thread", thread.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun anExpiredTokenIsRenewedAndWithNoSessionTheChatGoesToTheWelcomeScreen() {
        val chatId = bobsChat()
        bob.send(chatId, "hi")
        val expired = UserPreferences(app).token
        // Current access tokens stop being accepted, so the screen's first request must renew the
        // token before the message can load.
        BackendServer.expireAccessTokens()
        val screen = chatScreen(chatId)
        until { shown(screen) == listOf("hi") }
        assertNotEquals(expired, UserPreferences(app).token)

        // Clearing the token and restarting the service leaves it with no session. The open screen
        // is then sent to WelcomeActivity, and deliver reports a stop.
        UserPreferences(app).token = null
        PICommunityService.stop(app)
        PICommunityService.start(app)
        chat.deliver()
        until { next(screen)?.component?.className == WelcomeActivity::class.java.name }
        assertTrue(chat.deliver().contains("stop"))
    }
}
