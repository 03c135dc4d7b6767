package com.zenrivel.mobile.ui.community

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.community.ChatFixture
import com.zenrivel.mobile.community.Peer
import com.zenrivel.mobile.community.until
import com.zenrivel.mobile.ui.community.chat.ChatActivity
import com.zenrivel.mobile.ui.community.chat.NewChatActivity
import com.zenrivel.mobile.ui.main.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat's screens as the program reaches them, on the chat and backend stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    private lateinit var bob: Peer
    private lateinit var annId: String
    private lateinit var chat: ChatFixture

    @Before
    fun setUp() {
        StandIn.fresh()
        bob = Peer("bob@example.com")
        annId = ChatFixture.signIn("ann@example.com")
        chat = ChatFixture()
    }

    @After
    fun tearDown() {
        bob.close()
        chat.destroy()
    }

    private fun bobsChat() = bob.call("new conversation", JSONObject().put("user", annId))!!.getString("id")

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** [type] started with [intent], its service started as the app starts it. */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { chat.deliver() }

    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun theCommunityTabListsDirectMessagesWithUnreadCountsAndOpensOne() {
        val chatId = bobsChat()
        bob.send(chatId, "hi")
        bob.send(chatId, "there?")
        val main = open(MainActivity::class.java)
        main.findViewById<View>(R.id.community).performClick()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        tabs.getTabAt(tabs.tabCount - 1)!!.select()

        val badge = main.findViewById<TextView>(R.id.total_unread_count)
        until { badge.visibility == View.VISIBLE && badge.text == "2" }
        val list = main.findViewById<ViewGroup>(R.id.direct_chats_container)
        until { texts(list) == listOf("bob", "2") }
        list.getChildAt(0).performClick()
        assertEquals(chatId, next(main).getStringExtra("extra_chat_id"))
        main.findViewById<View>(R.id.add_new).performClick()
        assertEquals(NewChatActivity::class.java.name, next(main).component!!.className)
    }
}
