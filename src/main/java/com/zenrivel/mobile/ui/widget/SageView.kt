/*
 * Compound view that inflates a layout chosen by a styled attribute and exposes setters for a
 * title, an icon, a highlight and a level shown as a percentage bar. Child views are found by id
 * on every access rather than held, so each setter works on whatever the inflated layout contains
 * and does nothing when a view is absent.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrivel.mobile.AppStyleables
import com.zenrivel.mobile.R
import kotlin.math.roundToInt

class SageView(context: Context?, attr: AttributeSet?) : ConstraintLayout(context, attr) {
  init {
    inflateLayout(context, attr)
  }

  /**
   * With a null context nothing is inflated, so every child lookup returns null and all setters
   * become no-ops.
   */
  fun inflateLayout(context: Context?, attr: AttributeSet?) {
    context ?: return
    context.theme?.obtainStyledAttributes(attr, AppStyleables.SageView, 0,
        0)?.let {
      try {
        // Attribute index 0 of the SageView styleable picks the layout; without it the big layout
        // is used.
        val id = it.getResourceId(0, R.layout.widget_sage_view_big)
        inflate(context, id, this)
      } finally {
        // Recycling in finally returns the TypedArray even if inflation throws.
        it.recycle()
      }
    }
  }

  fun setHighlighted(visible: Boolean) {
    highlightView?.visibility = if (visible) View.VISIBLE else View.GONE
  }

  fun setTitle(title: Int) {
    titleView?.setText(title)
  }

  /**
   * The value is a fraction scaled to a 0..100 bar; for example 0.456 becomes 46, shown as 46
   * through the percent format string. The secondary progress always fills the whole bar as a
   * track behind the level.
   */
  fun setLevelProgress(value: Float) {
    // roundToInt throws on NaN, so the value must be a real number.
    val progress = (value * 100).roundToInt()
    progressView?.progress = progress
    progressView?.max = 100
    progressView?.secondaryProgress = 100
    valueView?.text = context.getString(R.string.percent_format_string, (progress))
  }

  fun setLevelTitle(title: String?) {
    levelView?.text = title
  }

  fun setIcon(@DrawableRes icon: Int) {
    iconView?.setImageResource(icon)
  }

  /**
   * Each getter below runs findViewById on every read; none of the views is cached.
   */
  private val titleView: TextView?
    get() = findViewById(R.id.title)
  private val progressView: ProgressBar?
    get() = findViewById(R.id.progress)
  private val valueView: TextView?
    get() = findViewById(R.id.value)
  private val levelView: TextView?
    get() = findViewById(R.id.level)
  private val iconView: ImageView?
    get() = findViewById(R.id.icon)
  private val highlightView: View?
    get() = findViewById(R.id.highlight)
}
