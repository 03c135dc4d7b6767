/*
 * Opens the full-screen image viewer with a list of image URLs and the index to show first, both
 * passed as intent extras.
 */
package com.zenrivel.mobile.ui.social_network.image

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zenrivel.mobile.util.imageUrls
import com.zenrivel.mobile.util.position

fun AppCompatActivity.showImageGallery(images: ArrayList<String>, position: Int) {
    val intent = Intent(this, ImageViewActivity::class.java)
    intent.imageUrls = images
    intent.position = position
    startActivity(intent)
}
