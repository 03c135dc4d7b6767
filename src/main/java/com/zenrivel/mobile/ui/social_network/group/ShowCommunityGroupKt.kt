/*
 * Opens the group screen with the group id and optional name as intent extras, awaiting a result
 * under the caller's request code.
 */
package com.zenrivel.mobile.ui.social_network.group

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zenrivel.mobile.util.groupId
import com.zenrivel.mobile.util.groupName

fun AppCompatActivity.showCommunityGroup(
    requestCode: Int,
    groupId: String,
    groupName: String?
) {
    val intent = Intent(this, SocialNetworkGroupActivity::class.java)
    intent.groupId = groupId
    intent.groupName = groupName
    this.startActivityForResult(intent, requestCode)
}
