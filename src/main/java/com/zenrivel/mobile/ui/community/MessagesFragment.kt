package com.zenrivel.mobile.ui.community

import com.zenrivel.mobile.repository.online
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.community.chat.showChat
import com.zenrivel.mobile.ui.community.chat.startNewChat
import com.zenrivel.mobile.util.toJsonObjects

class MessagesFragment : CommunityFragment2() {

    companion object {

        private class DirectChatClickListener(
            private val anchor: View,
            private val chat: JsonObject?
        ) : View.OnClickListener {
            override fun onClick(view: View?) {
                chat?.let {
                    // The anchor only supplies a Context. A null chat makes the click do nothing.
                    anchor.context.showChat(PostUtils.getChatId(it))
                }
            }
        }

    }


    private val addNewViewHolder = ViewHolder<View>(R.id.add_new)
    private val directChatsContainerHolder = ViewHolder<LinearLayout>(R.id.direct_chats_container)

    private val addNewView by addNewViewHolder
    private val directChatsContainer by directChatsContainerHolder

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addNewView?.setOnClickListener {
            // Context is null once the fragment is detached; the click is then ignored.
            context?.startNewChat()
        }
        // The listener added in onAttach fires only on later connects, so if the connection is
        // already up, observing starts here.
        if (isCommunityConnected()) {
            onCommunityConnected()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_community_messages, container, false)
    }

    override fun onCommunityConnected() {
        super.onCommunityConnected()
        observeCommunity(Observer {
            // Each emission rebuilds the list from scratch. A null result leaves it empty, with no
            // placeholder.
            directChatsContainer?.removeAllViews()

            val messages = it.result?.toJsonObjects()
            if (messages != null) {
                // Only entries whose type is "direct" are shown.
                val directChats = messages.filter { message ->
                    PostUtils.getType(message) == "direct"


                }
                if (directChats.isNotEmpty()) {
                    // Each row is inflated against the container to get its layout params but is
                    // not attached; addView below attaches it.
                    directChats.forEach {chat ->
                        val item = layoutInflater.inflate(
                            R.layout.list_item_direct_message,
                            directChatsContainer,
                            false
                        )

                        item.findViewById<TextView>(R.id.title)?.apply {
                            text = PostUtils.getChatName(chat)
                            // The start-side dot shows whether the chat is online.
                            setCompoundDrawablesRelativeWithIntrinsicBounds(if(chat.online) R.drawable.online_dot else R.drawable.offline_dot, 0, 0, 0)
                        }
                        item.findViewById<TextView>(R.id.count)?.apply {
                            // A missing count counts as 0. A count of 0 or below hides the badge.
                            val unreadCount = PostUtils.getUnreadCount(chat) ?: 0
                            visibility =
                                if (unreadCount > 0) View.VISIBLE else View.GONE
                            text = unreadCount.toString()
                        }

                        item.setOnClickListener(DirectChatClickListener(item, chat))

                        directChatsContainer?.addView(item)
                    }
                } else {
                    // This placeholder appears only when the result parsed but held no direct
                    // chats.
                    directChatsContainer?.addView(
                        layoutInflater.inflate(
                            R.layout.list_item_no_channels,
                            directChatsContainer,
                            false
                        )
                    )
                }
            }
        })
    }



}
