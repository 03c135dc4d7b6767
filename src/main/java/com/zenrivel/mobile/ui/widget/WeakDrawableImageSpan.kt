/*
 * Image span that keeps its drawable through a weak reference, so one loaded drawable is reused
 * for measuring and drawing while memory allows, and is loaded again if it was collected. Drawing
 * centers the image vertically in the line, while measuring reports metrics with the image
 * standing on the baseline and its width taken from the drawable's bounds.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import androidx.annotation.DrawableRes
import java.lang.ref.WeakReference

class WeakDrawableImageSpan(context: Context, @DrawableRes resourceId: Int) :
    ImageSpan(context, resourceId) {
  /**
   * Weak, so the cached drawable does not keep memory alive; a null or cleared reference triggers
   * a reload.
   */
  private var cachedDrawable: WeakReference<Drawable?>? = null
  private val drawableCache: Drawable?
    get() {
      var drawable = cachedDrawable?.get()
      if (drawable == null) {
        // ImageSpan's drawable getter loads the resource and sets its bounds to the intrinsic
        // size, so bounds are ready for draw and getSize.
        drawable = this.drawable
        cachedDrawable = WeakReference(drawable)
      }
      return drawable
    }

  override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int,
      y: Int, bottom: Int, paint: Paint) {
    drawableCache?.let { drawable ->
      canvas.save()
      // Centers the image between top and bottom with integer division; for top 0, bottom 40 and
      // height 20, 0 + 20 - 10 gives 10.
      val transY = top + (bottom - top) / 2 - drawable.bounds.height() / 2
      canvas.translate(x, transY.toFloat())
      drawable.draw(canvas)
      canvas.restore()
    }
  }

  override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int,
      fm: Paint.FontMetricsInt?): Int {
    // Needs a drawable; the !! throws if none could be obtained.
    val drawable = drawableCache!!
    val rect = drawable.bounds
    if (fm != null) {
      // The image takes its full height above the baseline and none below, for example a
      // 24-pixel-high image gives ascent -24 and descent 0.
      fm.ascent = -rect.bottom
      fm.descent = 0
      fm.top = fm.ascent
      fm.bottom = 0
    }
    // The width is the right edge of the bounds, which equals the intrinsic width when bounds
    // start at 0.
    return rect.right
  }
}
