/*
 * Lets the user search for another user and start a direct chat with them. onCreate wires the
 * query field so each change reruns openDirectChat with the query, or null when blank, and
 * onConnected observes the resulting list, switching between loading, list and error views and
 * installing a fresh UserAdapter for each result. Picking a user swaps the search area for that
 * user's row, whose start button calls createDirectChat, opens the returned chat and closes this
 * screen.
 */
package com.zenrivel.mobile.ui.community.chat

import com.zenrivel.mobile.repository.getUsername
import com.zenrivel.mobile.repository.getUserId
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.community.CommunityActivity2
import com.zenrivel.mobile.ui.widget.PIErrorView

class NewChatActivity : CommunityActivity2() {
    private val listView
            by lazy { findViewById<RecyclerView>(R.id.list) }

    private val queryView
            by lazy { findViewById<EditText>(R.id.queryView) }

    private val clearButton
            by lazy { findViewById<View>(R.id.clear) }

    private val loadingView
            by lazy { findViewById<View>(R.id.loading_view) }

    private val errorView
            by lazy { findViewById<PIErrorView>(R.id.error_view) }

    /**
     * A null user puts the screen back into search mode, and the start button then does nothing
     * because the id chain yields null.
     */
    private fun onUserSelected(user: JsonObject?) {
        findViewById<TextView>(R.id.user_name)?.apply {
            text = user?.let { it.getUsername() }
        }
        findViewById<View>(R.id.start_chat)?.apply {
            setOnClickListener {
                user?.let { it.getUserId() }?.let { id ->
                    createDirectChat(id, {
                        // On a non-null result, the chat is opened with the id of the returned
                        // conversation. finish() runs either way, so an empty result just closes this
                        // screen.
                        if (it != null) {
                            this@NewChatActivity.showChat(PostUtils.getChatId(it))
                        }
                        finish()
                    }, {
                        // Failure only shows a toast; the screen stays open so the user can press
                        // start again.
                        Toast.makeText(this@NewChatActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                    })
                }
            }
        }
        // Search is shown until a user is picked, then the picked user replaces it
        findViewById<View>(R.id.search_view)?.apply {
            isVisible = user == null
        }
        findViewById<View>(R.id.user_view)?.apply {
            isVisible = user != null
        }
        clearButton?.apply {
            // The clear button stays hidden while a user is picked, and after deselection it
            // reappears only if a query is still typed.
            isVisible = user == null && queryView?.text?.isNotEmpty() == true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_chat)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        listView?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // The unfiltered load is skipped when the activity is recreated for a configuration change,
        // while the service keeps its results.
        if (lastNonConfigurationInstance == null) {
            openDirectChat(null, null)
        }

        queryView?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int, after: Int
            ) {}

            override fun onTextChanged(
                s: CharSequence?, start: Int, before: Int, count: Int
            ) {
                // Blank input, including only spaces, becomes null, so "  " reloads the same
                // unfiltered list as an empty field.
                val query = if (s.isNullOrBlank()) null else s.toString()
                openDirectChat(null, query)
                clearButton?.apply {
                    isVisible = s.isNullOrBlank() == false
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        clearButton?.apply {
            setOnClickListener {
                // Setting null text fires onTextChanged above, which reloads the unfiltered list
                // and hides this button.
                queryView?.setText(null)
            }
        }

        errorView?.apply {
            setRetryCallback {
                // Retry repeats the current search using the same blank-to-null rule as typing.
                openDirectChat(null, queryView?.text?.takeIf { !it.isNullOrBlank() }?.toString())
            }
        }
    }

    override fun onConnected() {
        super.onConnected()

        observeChatList(null, Observer { data ->
            loadingView?.isVisible = data.isLoading
            // Exactly one of loading, list and error is visible: loading wins, then an error,
            // otherwise the list.
            listView?.isVisible = data.isLoading == false && data.error == null
            errorView?.isVisible = data.isLoading == false && data.error != null

            data.result?.let {
                listView?.apply {
                    // A new adapter is built for every result rather than updating the old one,
                    // and its selection callback drives onUserSelected.
                    adapter = UserAdapter(it).apply {
                        setSelectionListener(::onUserSelected)
                    }
                }
            }

            data.error?.let {
                errorView?.setError(it)
            }
        })
    }

    companion object {
        private val TAG = NewChatActivity::class.java.simpleName
    }
}
