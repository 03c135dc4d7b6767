/*
 * Compound view that shows a thumbnail for a video ID loaded with Glide from a public thumbnail
 * service. Setting an ID clears the image, records it as the requested ID and walks a fixed list
 * of thumbnail names, first reading only from Glide's cache and then, if no name succeeds, again
 * allowing network loads. The image view's tag records which ID is on screen, and callbacks for an
 * ID that is no longer requested are ignored.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenrivel.mobile.R

class YoutubePreview(context: Context?, attr: AttributeSet?) : ConstraintLayout(context, attr) {
  /**
   * Lazy, so the lookup runs only after the layout has been inflated in init.
   */
  private val previewImage by lazy { findViewById<AppCompatImageView>(R.id.preview) }
  /**
   * The ID most recently passed to setYoutubeID; late callbacks compare against it to drop stale
   * results.
   */
  private var requestedID: String? = null

  init {
    inflate(context, R.layout.widget_youtube_preview, this)
  }

  fun setYoutubeID(id: String) {
    // The tag is only set after a successful load, so the same ID is skipped only once its image
    // is shown, not while it is still loading.
    if (previewImage.getTag(R.id.youtube_preview) == id) return
    previewImage.setImageDrawable(null)
    previewImage.setTag(R.id.youtube_preview, null)
    requestedID = id
    // Starts the cache-only pass over all names.
    loadThumbnail(id, thumbnailNames.iterator(), true)
  }

  // Tries each thumbnail name in turn; when the first pass runs out, all names are tried once more
  // with the flag cleared.
  private fun loadThumbnail(youtubeID: String, names: Iterator<String>, legacy: Boolean) {
    if (names.hasNext()) {
      val url = "https://img.youtube.com/vi/$youtubeID/${names.next()}"
      // With the flag true Glide may use only its cache, so a name not cached fails fast and moves
      // on to the next name.
      Glide.with(this)
          .load(url)
          .onlyRetrieveFromCache(legacy)
          .into(object : CustomTarget<Drawable>() {
            override fun onLoadCleared(placeholder: Drawable?) {}

            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
              // Stops an older request from overwriting a thumbnail for a newer ID.
              if (youtubeID != requestedID) return
              previewImage?.setTag(R.id.youtube_preview, youtubeID)
              previewImage?.setImageDrawable(resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
              if (youtubeID != requestedID) return
              // Passes the same iterator on, so the next attempt uses the next name in the list.
              loadThumbnail(youtubeID, names, legacy)
            }
          })
    } else {
      // After the cache-only pass, a fresh iterator starts the network pass; when that also runs
      // out, the tag is cleared so the same ID can be tried again.
      if (legacy) loadThumbnail(youtubeID, thumbnailNames.iterator(), false)
      else previewImage?.setTag(R.id.youtube_preview, null)
    }
  }

  companion object {
    /**
     * Tried in array order; the first name that loads is shown.
     */
    private val thumbnailNames =
      arrayOf("maxresdefault.jpg", "sddefault.jpg", "hqdefault.jpg", "mqdefault.jpg", "default.jpg")
  }
}
