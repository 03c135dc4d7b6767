/*
 * Opens CreateUpdatePostActivity for a result under the caller's requestCode.
 * createNewCommunityPost attaches an optional group for a new post, and editCommunityPost attaches
 * the existing post to edit.
 */
package com.zenrivel.mobile.ui.social_network.post

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.zenrivel.mobile.util.group
import com.zenrivel.mobile.util.post

fun AppCompatActivity.createNewCommunityPost(requestCode: Int, group: JsonObject?) {
    val intent = Intent(this, CreateUpdatePostActivity::class.java)
    intent.group = group
    startActivityForResult(intent, requestCode)
}

fun AppCompatActivity.editCommunityPost(requestCode: Int, post: JsonObject) {
    val intent = Intent(this, CreateUpdatePostActivity::class.java)
    intent.post = post
    startActivityForResult(intent, requestCode)
}
