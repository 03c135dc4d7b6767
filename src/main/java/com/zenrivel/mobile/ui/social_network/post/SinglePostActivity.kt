/*
 * Shows one post and its comments in a vertical list, lets the user write a comment or a reply to
 * a comment, and builds the toolbar menu from the loaded post. onCreate starts the view model with
 * the post id from the intent, then sets the layout and wires the list, the send button, the input
 * watcher and the observers. The view model's results feed both the adapter and the toolbar, and
 * the first item of each result is treated as the post. replyingTo holds the comment chosen for a
 * reply, is passed with the next send, and is cleared by send or cancel.
 */
package com.zenrivel.mobile.ui.social_network.post

import com.zenrivel.mobile.repository.user
import com.zenrivel.mobile.repository.getUsername
import com.zenrivel.mobile.util.postId
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.binding.CallbackTextWatcher
import com.zenrivel.mobile.ui.community2.PageableResponse
import com.zenrivel.mobile.ui.community2.PostViewModel
import com.zenrivel.mobile.ui.social_network.post.PostDetailAdapter as PostAdapter
import com.zenrivel.mobile.ui.social_network.BaseSocialActivity

class SinglePostActivity : BaseSocialActivity<PostViewModel>() {

    /**
     * ViewModelProvider returns the same instance scoped to this activity on every read, so
     * repeated accesses share one view model's state.
     */
    override val viewModel: PostViewModel
        get() = ViewModelProvider(this)[PostViewModel::class.java]

    /**
     * The id is read from the intent on first use, and a missing id throws; that first use is
     * viewModel.start in onCreate.
     */
    private val postId by lazy { intent.postId ?: throw RuntimeException() }
    private val postAndComments by lazy { findViewById<RecyclerView>(R.id.post_and_comments) }
    private val inputMessageLayout by lazy { findViewById<View>(R.id.input_message_layout) }
    private val replyPanel by lazy { findViewById<View>(R.id.reply_panel) }
    private val replyTitle by lazy { findViewById<AppCompatTextView>(R.id.reply_title) }
    private val cancelReply by lazy { findViewById<View>(R.id.cancel_reply) }
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }

    /**
     * Built on first access in onCreate, the adapter observes the view model's results itself, so
     * the list updates from the same source as the toolbar observer. Its listeners forward taps to
     * this activity's handlers.
     */
    private val adapter by lazy {
        PostAdapter().apply {
            viewModel.getResults().observe(this@SinglePostActivity, this)
            textListener = { viewModel.onQueryChanged(it) }
            textListener = { viewModel.onQueryChanged(it) }
            profileClickListener = { commentId -> onCommentLongPress(commentId) }
            shareListener = { groupId, groupName -> onOpenCommunityGroup(groupId, groupName) }
            userActionListener = { userId, userName -> onShowUser(userId, userName) }
            linkClickListener = { onDeletePost(it) }
            topicClickListener = { onShowPost(it) }
            postClickListener = { onCreateNewPost(it) }
            likeListener = { postId, like -> onLikePost(postId, like) }
            reportListener = { postId, commentId, like -> onLikeComment(postId, commentId, like) }
            retryListener = { viewModel.refresh() }
            mediaSelectListener = { images, position -> onShowImages(images, position) }
            commentClickListener = { comment -> onReplyToComment(comment) }
        }
    }
    /**
     * Send starts disabled, and the text watcher in onCreate enables it.
     */
    private val sendButton: View? by lazy { findViewById<View>(R.id.send)?.apply { isEnabled = false } }
    private val commentInput by lazy { findViewById<AppCompatEditText>(R.id.message_input) }
    /**
     * The comment being replied to; null means a top-level comment.
     */
    private var replyingTo: JsonObject? = null

    /**
     * Only the comment id and the new liked state reach the view model.
     */
    private fun onLikeComment(postId: String, commentId: String, like: Boolean) {
        viewModel.setCommentLiked(commentId, like)
    }

    private fun onLikePost(postId: String, like: Boolean) {
        viewModel.setPostLiked(like, true)
    }

    /**
     * Shows the reply panel with the author's name, or an empty name if none, then focuses the
     * input and asks for the soft keyboard. The stored comment becomes the reply target of the
     * next send.
     */
    fun onReplyToComment(comment: JsonObject) {
        replyPanel?.visibility = View.VISIBLE
        replyTitle?.text = getString(R.string.community_replying_to, comment.user.getUsername() ?: "")
        commentInput?.requestFocus()
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT)
        replyingTo = comment
    }

    /**
     * The tag is the one given when the delete dialog was shown. For a comment, any open action
     * mode is finished and cleared before removal; finishing it runs onSupportActionModeFinished,
     * which clears the adapter's selection. "delete_post" deletes the whole post, and other tags
     * are ignored.
     */
    override fun onDeleteItem(tag: String, itemId: String) {
        when (tag) {
            "delete_comment" -> {
                actionMode?.finish()
                actionMode = null
                viewModel.removeComment(itemId)
            }

            "delete_post" -> viewModel.deletePost()
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 8 with RESULT_OK reloads the post and comments; any other result goes
        // only to the superclass.
        if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                viewModel.refresh()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading starts before the layout is set; the lazy view lookups are first touched after
        // setContentView, so they find the views.
        viewModel.start(this, postId)
        setContentView(R.layout.activity_post)

        postAndComments.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        postAndComments.adapter = adapter
        toolbar?.setNavigationOnClickListener { finish() }
        toolbar?.requestFocus()
        // Together with the toolbar taking focus, this keeps the keyboard hidden when the screen
        // opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        postAndComments?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        postAndComments?.adapter = adapter
        // Sends the current text with the reply target, clears the input, hides the keyboard,
        // scrolls to the last item, and resets the reply state. For example, with 5 items it
        // scrolls to position 4. Clearing the text also fires the watcher, which disables send
        // again.
        sendButton?.setOnClickListener {
            viewModel.sendComment(commentInput.text.toString(), replyingTo)
            commentInput?.text = null
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(commentInput?.windowToken, 0)
            postAndComments.scrollToPosition((postAndComments.adapter as PostAdapter).itemCount - 1)
            replyPanel?.visibility = View.GONE
            replyingTo = null
        }
        // Send is enabled only while the input holds non-blank text
        commentInput?.addTextChangedListener(
            CallbackTextWatcher().apply {
                // Whitespace such as "   " trims to empty and keeps send disabled; a null sequence
                // also disables it, because null == false is false.
                setOnTextChangedListener { charSequence: CharSequence?, start: Int, before: Int, count: Int ->
                    sendButton?.isEnabled = charSequence?.trim()?.isEmpty() == false
                }
            },
        )
        // The activity closes as soon as the post loader reports a non-null result.
        viewModel.postLoader.observe(this, Observer { response: PIResponse<out JsonObject> ->
            response.result?.let { finish() }
        })
        // On each update, the first data element, if there is one, is the post. The menu is
        // cleared and rebuilt each time, so repeated updates do not stack duplicate entries.
        viewModel.getResults().observe(this, Observer { response: PageableResponse ->
            response.data?.takeIf { it.size() > 0 }?.get(0)?.asJsonObject?.let { myPost ->
                toolbar?.menu?.clear()
                // The "see user" item is added only when the author has a username, and its format
                // string is rendered as compact HTML.
                myPost.user?.let { user ->
                    user.getUsername()?.let { name ->
                        toolbar?.menu?.add(
                            Menu.NONE,
                            R.id.see_user,
                            Menu.NONE,
                            HtmlCompat.fromHtml(
                                getString(R.string.community_see_format_string, name),
                                HtmlCompat.FROM_HTML_MODE_COMPACT,
                            ),
                        )
                    }
                }
                PostUtils.getGroupName(PostUtils.getGroup(myPost))?.let { group ->
                    toolbar?.menu?.add(
                        Menu.NONE,
                        R.id.see_group,
                        Menu.NONE,
                        HtmlCompat.fromHtml(
                            getString(R.string.community_see_format_string, group),
                            HtmlCompat.FROM_HTML_MODE_COMPACT,
                        ),
                    )
                }
                // The edit and delete menus are inflated only when PostUtils allows them for this
                // post.
                if (PostUtils.canEdit(myPost)) {
                    toolbar?.inflateMenu(R.menu.community_post_edit)
                }
                if (PostUtils.canDelete(myPost)) {
                    toolbar?.inflateMenu(R.menu.community_post_delete)
                }
                // The listener captures the post from this update and is replaced on each update,
                // so menu actions use the latest loaded post.
                toolbar?.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.delete -> {
                            // The dialog carries the "delete_post" tag, which onDeleteItem routes
                            // to deletePost.
                            supportFragmentManager.showDeleteItemDialog(
                                postId,
                                R.string.delete_confirmation_title,
                                R.string.delete_post_confirmation_description,
                                "delete_post",
                            )
                            true
                        }

                        R.id.edit -> {
                            onEditPost(myPost)
                            true
                        }

                        R.id.see_group -> {
                            // When the group id is missing, nothing opens, but the click is still
                            // reported as handled.
                            PostUtils.getId(PostUtils.getGroup(myPost))?.let { idOf ->
                                onOpenCommunityGroup(idOf, PostUtils.getGroupName(PostUtils.getGroup(myPost)))
                            }
                            true
                        }

                        R.id.see_user -> {
                            // Like the group item, a missing user id does nothing but still
                            // consumes the click.
                            PostUtils.getId(myPost.user)?.let { idOf ->
                                onShowUser(idOf, myPost.user.getUsername())
                            }
                            true
                        }

                        else -> false
                    }
                }
            }
            // The input row stays hidden while the response holds no data.
            inputMessageLayout.visibility = if (!response.hasData()) View.GONE else View.VISIBLE
        })
        // Cancelling hides the panel and drops the reply target, but any typed text stays in the
        // input.
        cancelReply?.setOnClickListener { v: View? ->
            replyPanel?.visibility = View.GONE
            replyingTo = null
        }
    }

    /**
     * However the action mode ends, by the user or through onDeleteItem, the adapter's selected
     * comment is cleared.
     */
    override fun onSupportActionModeFinished(mode: ActionMode) {
        super.onSupportActionModeFinished(mode)
        adapter.clearSelectedComment()
    }
}
