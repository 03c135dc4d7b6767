/*
 * Tests the chat service end to end against the chat server that StandIn starts: ann, the app's
 * user, binds through ChatFixture, and bob, a Peer on his own socket, opens conversations and
 * sends messages. The tests wait on LiveData observers with until and cover the chat list, unread
 * totals, paged threads and replies, participant search, reconnection and malformed server
 * replies.
 */
package com.zenrivel.mobile.community

import com.zenrivel.mobile.until
import androidx.lifecycle.Observer
import com.google.gson.JsonArray
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.google.gson.JsonObject
import com.zenrivel.mobile.BuildConfig
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.repository.ChatAction
import com.zenrivel.mobile.repository.ChatMessages
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.online
import com.zenrivel.mobile.repository.replyCount
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.chat.ChatServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PICommunityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var bob: Peer
    private lateinit var annId: String
    private lateinit var chat: ChatFixture

    @Before
    fun setUp() {
        StandIn.fresh()
        bob = Peer("bob@example.com")
        // cy only has to exist as a user, so his socket is closed at once; the search for "bo"
        // must leave him out.
        Peer("cy@example.com").close()
        annId = ChatFixture.signIn("ann@example.com")
        chat = ChatFixture()
    }

    @After
    fun tearDown() {
        bob.close()
        chat.destroy()
    }

    /**
     * bob opens a direct conversation with ann and returns its id.
     */
    private fun bobsChat() = bob.call("new conversation", JSONObject().put("user", annId))!!.getString("id")

    private fun texts(messages: PIResponse<ChatMessages>?) =
        messages?.result?.messages?.map { PostUtils.getText(it.asJsonObject) } ?: emptyList()

    @Test
    fun directMessagesListHasUnreadMarksAndOnlineStateAndTheUnreadTotal() {
        val chatId = bobsChat()
        bob.send(chatId, "hi")
        bob.send(chatId, "there?")
        var chats: JsonArray? = null
        var unread = 0
        chat.bind().connector.observeChats(chat.owner, Observer { chats = it.result })
        chat.connector.observeUnreadCount(chat.owner, Observer { unread = it })

        // Both of bob's messages are unread for ann, so the total reaches 2 on the one chat row,
        // whose text is the latest message.
        until { chats?.size() == 1 && unread == 2 }
        val row = chats!![0].asJsonObject
        assertEquals("direct", PostUtils.getType(row))
        assertEquals(2, PostUtils.getUnreadCount(row))
        assertTrue(row.online)
        assertEquals("there?", PostUtils.getText(row))

        // Closing bob's socket must clear his online flag on the row ann already sees.
        bob.close()
        until { !chats!![0].asJsonObject.online }
    }

    @Test
    fun threadLoadsItsNewestPageSendsReceivesRepliesAndMarksRead() {
        val chatId = bobsChat()
        repeat(25) { bob.send(chatId, "m$it") }
        var thread: PIResponse<ChatMessages>? = null
        var unread = -1
        chat.bind().connector.observeMessages(chatId, null, chat.owner, Observer { thread = it })
        chat.connector.observeUnreadCount(chat.owner, Observer { unread = it })
        chat.connector.sendMessage(chatId, null)

        // bob sent 25 messages, but only the newest page of 20 arrives, newest first, so it starts
        // with m24 and m23.
        until { texts(thread).size == 20 }
        assertEquals(listOf("m24", "m23"), texts(thread).take(2))
        assertEquals(ChatAction.DEFAULT, thread!!.result!!.action)

        // The error callback rethrows, so a failed post fails the test.
        chat.connector.postMessage(JsonObject().apply { addProperty("channel_id", chatId); addProperty("text", "hello @bob") }) { throw it }
        until { texts(thread).first() == "hello @bob" }
        assertEquals(ChatAction.NEW_MESSAGE, thread!!.result!!.action)
        val bobsId = bob.send(chatId, "back")
        until { texts(thread).first() == "back" }

        // The 25 messages from bob plus "back" make 26 unread; after deleteMessage on bob's last
        // message, the total must fall to 0.
        until { unread == 26 }
        chat.connector.deleteMessage(chatId, bobsId)
        until { unread == 0 }

        var replies: PIResponse<ChatMessages>? = null
        // Replies are observed under the parent message's id: the list starts empty, and bob's
        // reply must appear there and raise the parent's replyCount in the main thread to 1.
        chat.connector.observeMessages(chatId, bobsId, chat.owner, Observer { replies = it })
        chat.connector.sendMessage(chatId, bobsId)
        until { replies?.result?.messages?.size() == 0 }
        bob.call("new message", JSONObject().put("channel_id", chatId).put("text", "a reply").put("parent_id", bobsId))
        until { texts(replies) == listOf("a reply") }
        assertEquals(1, thread!!.result!!.messages!![0].asJsonObject.replyCount)
    }

    @Test
    fun aThreadAskedForBeforeTheSocketIsSignedInFillsOnceItIs() {
        // The thread is requested after bind but before deliver hands the start intent to the
        // service, so the first result is an error; once delivery lets the socket sign in, the
        // same observer gets the message.
        val chatId = bobsChat()
        bob.send(chatId, "early")
        var thread: PIResponse<ChatMessages>? = null
        chat.connector.bind()
        chat.connector.observeMessages(chatId, null, chat.owner, Observer { thread = it })
        chat.connector.sendMessage(chatId, null)
        until { thread?.error != null }

        chat.deliver()
        until { texts(thread) == listOf("early") }
    }

    @Test
    fun newChatSearchesParticipantsAndOpensAConversation() {
        var users: JsonArray? = null
        chat.bind().connector.observeParticipants(null, chat.owner, Observer { users = it.result })
        // With no chat id, the text "bo" searches participants, and only bob matches.
        chat.connector.updateChat(null, "bo")

        until { users != null }
        assertEquals(listOf("bob"), users!!.map { PostUtils.getText(it.asJsonObject, "username") })
        var conversation: JsonObject? = null
        // fetchUser gives the conversation with that user; its id must load bob's info and match
        // bob's own first conversation.
        chat.connector.fetchUser(PostUtils.getUserId(users!![0].asJsonObject)!!, { conversation = it }, {})
        until { conversation != null }

        val chatId = PostUtils.getChatId(conversation)!!
        var info: JsonObject? = null
        chat.connector.observeChat(chatId, chat.owner, Observer { info = it.result })
        chat.connector.removeChat(chatId)
        until { info != null }
        assertEquals("bob", PostUtils.getName(info))
        assertEquals(chatId, bob.call("get conversations")!!.getJSONArray("data").getJSONObject(0).getString("id"))
    }

    @Test
    fun stopThenStartOpensANewConnection() {
        chat.bind()
        // stop and start only queue intents; deliver hands them to the service and returns their
        // actions.
        PICommunityService.stop(app)
        assertEquals(listOf("stop"), chat.deliver())
        until { !chat.connected }

        PICommunityService.start(app)
        assertEquals(listOf("start"), chat.deliver())
        until { chat.connected }
        var chats: JsonArray? = null
        chat.connector.observeChats(chat.owner, Observer { chats = it.result })
        // A message arriving over the new connection must still reach the chat list.
        bob.send(bobsChat(), "still there")
        until { chats?.size() == 1 }
    }

    @Test
    fun aNullReplyOrAFlagThatIsNoBooleanCrashesNothing() {
        // A local socket.io server takes ChatServer's port and path. It accepts authentication,
        // answers the first participants request with a null payload and answers later ones with a
        // flag that is not a Boolean.
        ChatServer.stop()
        var replies = 0
        val server = SocketIOServer(Configuration().apply {
            hostname = "127.0.0.1"
            port = URL(BuildConfig.CHAT_URL).port
            context = "/chat"
            socketConfig.isReuseAddress = true
        })
        server.addEventListener("authenticate", Any::class.java) { _, _, ack -> ack.sendAckData(true) }
        server.addEventListener("get participants", Any::class.java) { _, _, ack ->
            if (replies++ == 0) ack.sendAckData(true, null) else ack.sendAckData("yes", emptyMap<String, Any>())
        }
        server.start()
        val crashes = ArrayList<Throwable>()
        // Exceptions that reach no handler on any thread are collected, so a crash in a socket
        // callback fails the assertion instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            var users: PIResponse<JsonArray>? = null
            chat.bind().connector.observeParticipants(null, chat.owner, Observer { users = it })
            chat.connector.updateChat(null, null)
            until { replies == 1 }
            chat.connector.updateChat(null, null)
            // The second, malformed reply must come through as an error in the LiveData.
            until { users?.error != null }
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
            server.stop()
        }
    }
}
