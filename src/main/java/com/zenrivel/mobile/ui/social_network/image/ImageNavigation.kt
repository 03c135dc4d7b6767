package com.zenrivel.mobile.ui.social_network.image

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zenrivel.mobile.util.setImageUrls
import com.zenrivel.mobile.util.setPosition

/**
 * position is zero-based; the viewer displays it as position + 1.
 */
fun AppCompatActivity.showImages(images: ArrayList<String>, position: Int) {
    val intent = Intent(this, ImageViewActivity::class.java)
    setImageUrls(intent, images)
    setPosition(intent, position)
    startActivity(intent)
}
