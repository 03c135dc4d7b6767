/*
 * Provides the shared navigation and contextual-action behaviour for social screens: the post,
 * user, group and image callbacks open their destination and then close any open action mode. A
 * long press on a comment starts an action mode whose callback first asks this activity's own
 * ActionMode.Callback methods and otherwise falls back to a comment menu with a delete item.
 * Deleting a post or a comment only shows a confirmation dialog tagged "delete_post" or
 * "delete_comment". The deletion itself is left to the onDeleteItem implementation that receives
 * that tag.
 */
package com.zenrivel.mobile.ui.social_network

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.settings.startSettings
import com.zenrivel.mobile.ui.social_network.feed.PostActionListener
import com.zenrivel.mobile.ui.social_network.group.showCommunityGroup
import com.zenrivel.mobile.ui.social_network.image.showImageGallery
import com.zenrivel.mobile.ui.social_network.post.DeleteItemListener
import com.zenrivel.mobile.ui.social_network.post.showDeleteItemDialog
import com.zenrivel.mobile.ui.social_network.post.showSinglePost
import com.zenrivel.mobile.ui.social_network.post.createNewCommunityPost
import com.zenrivel.mobile.ui.social_network.post.editCommunityPost
import com.zenrivel.mobile.ui.social_network.user.showCommunityUser
import com.zenrivel.mobile.ui.viewmodel.BaseViewModel
import java.util.ArrayList

abstract class BaseSocialActivity<T : BaseViewModel> : ViewModelActivity<T>(), ActionMode.Callback, DeleteItemListener,
        PostActionListener {

    /**
     * Holds the contextual bar that is currently shown, or null. It is set by onCommentLongPress
     * and nulled after each finish, so a later callback never finishes a mode that has already
     * ended.
     */
    protected var actionMode: ActionMode? = null

    /**
     * The follow and mute hooks do nothing here; subclasses override them to act.
     */
    override fun onFollowGroup(groupId: String, isFollowing: Boolean) {

    }

    open fun onMuteGroup(groupId: String, isMuted: Boolean) {

    }

    open fun onMuteUser(userId: String, isMuted: Boolean) {

    }

    override fun onShowPost(postId: String) {
        showSinglePost(5, postId)
        // Finishing closes the comment bar, which runs onDestroyActionMode. The field is then
        // cleared so the next finish call is a no-op.
        actionMode?.finish()
        actionMode = null
    }

    override fun onShowUser(userId: String, message: String?) {
        showCommunityUser(6, userId, message)
        actionMode?.finish()
        actionMode = null
    }

    override fun onCreateNewPost(item: JsonObject?) {
        createNewCommunityPost(4, item)
        actionMode?.finish()
        actionMode = null
    }

    override fun onOpenSettings() {
        startSettings(7)
    }

    override fun onCommentLongPress(commentId: String) {
        // The mode is stored so that navigation and delete handling can finish it later.
        this.actionMode = startSupportActionMode(object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                // The activity's own handler gets the click first. Only when it returns false, as
                // the base version does, is R.id.delete handled here: it opens the comment delete
                // dialog and reports the click as consumed.
                return this@BaseSocialActivity.onActionItemClicked(mode, item) || when(item?.itemId) {
                    R.id.delete -> {
                        deleteComment(commentId)
                        return true;
                    }

                    else -> false
                }
            }


            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                // A subclass that builds its own menu returns true and skips this default. With
                // the base false result, the comment menu and title are added. Returning true in
                // both cases keeps the mode from being cancelled.
                if(!this@BaseSocialActivity.onCreateActionMode(mode, menu)) {
                    mode?.menuInflater?.inflate(R.menu.community_comment, menu)
                    mode?.title = getString(R.string.comment)
                }
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                // The base implementation returns false, meaning the menu was not changed.
                return this@BaseSocialActivity.onPrepareActionMode(mode, menu)
            }

            override fun onDestroyActionMode(mode: ActionMode?) {
                this@BaseSocialActivity.onDestroyActionMode(mode)
            }
        })
    }

    override fun onOpenCommunityGroup(groupId: String, tag: String?) {
        showCommunityGroup(3, groupId, tag)
        actionMode?.finish()
        actionMode = null
    }

    /**
     * These base callbacks all return false, so the comment callback above falls back to its own
     * menu and delete handling unless a subclass overrides them.
     */
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return false
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) { }

    override fun onFollowUser(userId: String, isFollowing: Boolean) {

    }

    override fun onShowImages(images: ArrayList<String>, index: Int) {
        showImageGallery(images, index)
        actionMode?.finish()
        actionMode = null
    }

    override fun onEditPost(post: JsonObject) {
        editCommunityPost(8, post)
    }

    override fun onDeletePost(postId: String) {
        // This only asks for confirmation; the tag routes the confirmed post id back through
        // onDeleteItem.
        supportFragmentManager.showDeleteItemDialog(postId, R.string.delete_confirmation_title,
                R.string.delete_post_confirmation_description, "delete_post")
    }

    /**
     * This is reached from the comment action mode's delete item; the "delete_comment" tag routes
     * the confirmed id to onDeleteItem.
     */
    private fun deleteComment(commentId: String) {
        supportFragmentManager.showDeleteItemDialog(commentId, R.string.delete_confirmation_title,
                R.string.delete_comment_confirmation_description, "delete_comment")
    }
}
