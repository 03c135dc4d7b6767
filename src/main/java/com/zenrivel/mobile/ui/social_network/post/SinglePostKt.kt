/*
 * Opens SinglePostActivity for a result under requestCode, passing the id of the post to show.
 */
package com.zenrivel.mobile.ui.social_network.post

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zenrivel.mobile.util.postId

fun AppCompatActivity.showSinglePost(requestCode: Int, postId: String) {
    val intent = Intent(this, SinglePostActivity::class.java)
    intent.postId = postId
    startActivityForResult(intent, requestCode)
}
