package com.zenrivel.mobile.ui.social_network.group

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zenrivel.mobile.util.setGroupId
import com.zenrivel.mobile.util.setGroupName

fun AppCompatActivity.showCommunityGroup(
    requestCode: Int,
    groupId: String,
    groupName: String?
) {
    val intent = Intent(this, SocialNetworkGroupActivity::class.java)
    setGroupId(intent, groupId)
    setGroupName(intent, groupName)
    // The result arrives in this activity's onActivityResult under requestCode.
    this.startActivityForResult(intent, requestCode)
}
