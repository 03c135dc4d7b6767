/*
 * Starts SocialNetworkUserActivity for one user, passing the id and optional name as intent extras
 * and delivering its result under requestCode.
 */
package com.zenrivel.mobile.ui.social_network.user

import com.zenrivel.mobile.util.userId
import com.zenrivel.mobile.util.userName
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.showCommunityUser(requestCode: Int, userId: String, userName: String?) {
	val intent = Intent(this, SocialNetworkUserActivity::class.java)
	intent.userId = userId
	intent.userName = userName
	this.startActivityForResult(intent, requestCode)
}
