/*
 * Shows a chat channel, a direct conversation or the reply thread of one message, and lets the
 * user post to it. onCreate only sets up the lists and hides the input row and description banner.
 * Everything that needs the intent's ids waits for onConnected, which registers observers for the
 * thread, the chat metadata, mention candidates and connection state. ThreadLoadCallback applies
 * the chat metadata to the toolbar, banner, anonymous toggle and input row. The anonymous choice
 * lives only in the selected state of anonymousModeView, which postAnonymously sets and the send
 * handler reads.
 */
package com.zenrivel.mobile.ui.community.chat

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.ChatAction
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.getChannelId
import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getName
import com.zenrivel.mobile.repository.type
import com.zenrivel.mobile.repository.id
import com.zenrivel.mobile.repository.getUsername
import com.zenrivel.mobile.repository.isDescriptionDismissible
import com.zenrivel.mobile.repository.isReadOnly
import com.zenrivel.mobile.repository.setAnonymous
import com.zenrivel.mobile.repository.setChannelId
import com.zenrivel.mobile.repository.setDismissedDescription
import com.zenrivel.mobile.repository.setId
import com.zenrivel.mobile.repository.setParentId
import com.zenrivel.mobile.repository.setText
import com.zenrivel.mobile.ui.community.CommunityActivity2
import java.util.UUID

class ChatActivity : CommunityActivity2(), OnPostAnonymously {

    /**
     * Views are looked up lazily and are nullable, so each use goes through ?. and does nothing
     * when the layout lacks that id; none may be read before setContentView in onCreate.
     */
    private val toolbar: Toolbar? by lazy { findViewById(R.id.toolbar) }
    private val descriptionView: TextView? by lazy { findViewById(R.id.description) }
    private val descriptionContainer: ViewGroup? by lazy { findViewById(R.id.description_container) }
    private val messageInput: EditText? by lazy { findViewById(R.id.message_input) }
    private val anonymousModeView: ImageView? by lazy { findViewById(R.id.anonymous_mode) }
    private val sendView: TextView? by lazy { findViewById(R.id.send) }
    private val messagesList: RecyclerView? by lazy { findViewById(R.id.messages_layout) }
    private val connectingView: View? by lazy { findViewById(R.id.connecting) }
    private val mentionList: RecyclerView? by lazy { findViewById(R.id.mention_list) }

    private val chatController by lazy { ChatPreferences(this) }

    private val mentionAdapter = UserListAdapter {
        mentionList?.visibility = View.GONE
        inputWatcher?.insertMention("@${it.getUsername()} ")
    }

    private var chatAdapter: ChatThreadAdapter? = null
    private var inputWatcher: MentionInputHandler? = null
    /**
     * Despite its name, this holds the id of the last first message passed to deleteMessage.
     */
    private var currentUserId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        messagesList?.let { list ->
            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
            layoutManager.stackFromEnd = true
            list.layoutManager = layoutManager
        }

        mentionList?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mentionList?.adapter = mentionAdapter

        val userId = UserPreferences(this).userId
        // With no stored user id the adapter stays null, so the list shows nothing and every
        // chatAdapter?. update below is skipped.
        chatAdapter = userId?.let { ChatThreadAdapter(it) }
        messagesList?.adapter = chatAdapter

        // Both stay hidden until ThreadLoadCallback learns whether the chat is read-only and has a
        // description.
        findViewById<View>(R.id.input_message_layout)?.visibility = View.GONE
        descriptionContainer?.visibility = View.GONE
    }

    /**
     * Receives the choice made in the confirmation opened by the anonymous button; the selected
     * state is the only place it is kept.
     */
    override fun postAnonymously(anonymous: Boolean) {
        anonymousModeView?.isSelected = anonymous
    }

    override fun onConnected() {
        super.onConnected()

        // A message id means the screen shows the replies to that message instead of the whole
        // chat.
        val chatId = intent?.getStringExtra("extra_chat_id")
        val messageId = intent?.getStringExtra("extra_message_id")

        if (messageId != null && chatId != null) {
            // Only in thread mode is the observed message's result handed to the adapter as
            // currentUser.
            observeMessage(chatId, messageId, Observer { chatAdapter?.currentUser = it.result })
        }

        chatId?.let {
            observeMessages(it, ThreadLoadCallback(messageId, it))
        }

        toolbar?.let {
            it.setNavigationOnClickListener { finish() }
            if (messageId != null) {
                it.title = getString(R.string.view_thread)
            }
        }

        anonymousModeView?.setOnClickListener {
            // Passes the current selection, or false when the view is missing, along with a tag
            // for the dialog.
            supportFragmentManager.showAnonymousConfirmation(anonymousModeView?.isSelected ?: false, "confirmation_tag")
        }
        sendView?.setOnClickListener {
            // Blank or whitespace-only input sends nothing and leaves the text and keyboard
            // untouched.
            messageInput?.text.takeIf { !it.isNullOrBlank() }?.let {
                val message = JsonObject().apply {
                    // Each send gets a fresh random id. With a message id the post carries it as
                    // parent id, which makes it a reply. setChannelId may receive null when no
                    // chat id was passed.
                    setId(UUID.randomUUID().toString())
                    setText(it.toString())
                    setAnonymous(anonymousModeView?.isSelected ?: false)
                    setChannelId(chatId)

                    if (messageId != null) {
                        setParentId(messageId)
                    }
                }

                // The lambda runs only when sending fails. The input is cleared straight after the
                // call, without waiting for the result.
                sendMessage(message) {
                    Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }
                messageInput?.setText(null)

                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(messageInput?.windowToken, 0)
            }
        }

        chatId?.let {
            observeChatList(it, Observer { response ->
                mentionAdapter.users = if (response.isLoading) null else response.result
            })
        }

        messageInput?.let {
            // A non-null token shows the mention list, clears its entries and requests candidates
            // for chatId; null hides the list. For example, "@an" gives query "an", while a bare
            // "@" gives null.
            inputWatcher = MentionInputHandler(it) {
                if (it != null) {
                    mentionList?.visibility = View.VISIBLE
                    // Text after the leading "@", or null when nothing was typed yet
                    val query = it.substring(1).takeIf(String::isNotBlank)
                    mentionAdapter.users = null
                    openDirectChat(chatId, query)
                } else {
                    mentionList?.visibility = View.GONE
                }
            }
        }

        chatId?.let {
            observeChat(it, messageId, Observer { response ->
                val chat = response.result
                val firstChatMessage = chat?.messages?.firstOrNull()
                firstChatMessage?.asJsonObject?.let { message ->
                    val channelId = message.getChannelId()
                    val userId = message.id

                    if (channelId != null && userId != null) {
                        // deleteMessage marks the newest message read, only when its id differs from
                        // the last one handled, so repeated updates for the same message don't repeat
                        // the call; both the channel id and the message id must be present.
                        if (currentUserId != userId) {
                            deleteMessage(it, userId)
                            currentUserId = userId
                        }
                    }
                }

                // Scroll to the newest entry on the first load or when the update is a default/new-message one
                val canScroll: Boolean = chatAdapter?.threads == null || chat?.action == ChatAction.DEFAULT || chat?.action == ChatAction.NEW_MESSAGE

                chatAdapter?.threads = chat?.messages
                // canScroll was computed before threads was replaced, so a null list there marks
                // the first load. Any other action keeps the user's scroll position.
                if (canScroll) {
                    messagesList?.layoutManager?.scrollToPosition(0)
                }
            })

            // Called once per onConnected, after the chat observer is registered, with the same
            // chat id and optional message id.
            sendTextMessage(it, messageId)
        }

        observeConnected(Observer {
            // A false value shows the connecting overlay and disables input, toggle and send.
            // Every true value re-enables them and, when a chat id exists, calls leaveChat each
            // time.
            if (it == false) {
                connectingView?.visibility = View.VISIBLE
            } else {
                connectingView?.visibility = View.GONE
            }

            messageInput?.isEnabled = it
            anonymousModeView?.isEnabled = it
            sendView?.isEnabled = it

            if (it == true && chatId != null) {
                leaveChat(chatId)
            }
        })
    }

    /**
     * Observer for the chat's metadata. A null messageId means the full chat is shown; chatId is
     * the key under which chatController records a dismissed description.
     */
    inner class ThreadLoadCallback(private val messageId: String?, private val chatId: String) : Observer<PIResponse<JsonObject>> {
        override fun onChanged(t: PIResponse<JsonObject>) {
            t.result?.let { chat ->
                if (messageId == null) {
                    // Only the full-chat view is retitled; a thread keeps the title set in
                    // onConnected. Type "direct" uses the direct-message format, and any other
                    // type, null included, uses the channel format.
                    toolbar?.title = when (chat.type) {
                        "direct" -> getString(R.string.direct_message_title, chat.getName())
                        else -> getString(R.string.channel_title, chat.getName())
                    }
                }

                // Anonymous posting is offered only outside direct chats.
                anonymousModeView?.visibility = if (chat.type == "direct") View.GONE else View.VISIBLE

                descriptionContainer?.apply {
                    // The banner shows only when all three hold: the chat has a description, this
                    // is not a thread, and it was not dismissed for this chat id.
                    visibility = if (chat.getDescription() != null
                            && messageId == null
                            && !chatController.isDescriptionDismissed(chatId)
                    ) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    findViewById<View>(R.id.close_description)?.let {
                        // Closing clears the description on the chat object, hides the banner and
                        // stores the dismissal for chatId. When the description isn't dismissible,
                        // only the close button is hidden.
                        if (chat.isDescriptionDismissible()) {
                            it.setOnClickListener {
                                chat.setDismissedDescription(null)
                                descriptionContainer?.visibility = View.GONE
                                chatController.dismissDescription(chatId)
                            }
                        } else {
                            it.visibility = View.GONE
                        }
                    }

                    descriptionView?.text = chat.getDescription()
                }

                // Read-only chats never show the input row, even after the connection comes back.
                findViewById<View>(R.id.input_message_layout)?.visibility = if (chat.isReadOnly()) View.GONE else View.VISIBLE
                // searchQuery gets the same formatted string as the full-chat title, in thread
                // mode too.
                chatAdapter?.searchQuery = when (chat.type) {
                    "direct" -> getString(R.string.direct_message_title, chat.getName())
                    else -> getString(R.string.channel_title, chat.getName())
                }
            }
        }
    }
}
