package com.zenrivel.mobile.ui.social_network.user

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zenrivel.mobile.util.PostExtras

fun AppCompatActivity.showCommunityUser(requestCode: Int, userId: String, userName: String?) {
	val intent = Intent(this, SocialNetworkUserActivity::class.java)
	// The user id is required: SocialNetworkUserActivity throws when it is missing.
	PostExtras.setUserId(intent, userId)
	PostExtras.setUserName(intent, userName)
	this.startActivityForResult(intent, requestCode)
}
