/*
 * Shows a charge value from 0 to 100 as formatted text and a horizontal progress bar, with text
 * appearances and the bar drawable taken from styled attributes. Assigning charge updates both
 * views. Charges of 10 or below are drawn through the secondary progress instead of the primary.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrivel.mobile.AppStyleables
import com.zenrivel.mobile.R

class PQChargeProgressView(context: Context?, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    private val titleLazy: TextView? by lazy { findViewById<TextView>(R.id.title) }
    private val indicatorLazy: ProgressBar? by lazy { findViewById<ProgressBar>(R.id.progress) }
    private val valueLazy: TextView? by lazy { findViewById<TextView>(R.id.value) }

    /**
     * current charge of PQ. From 0 to 100
     */
    var charge: Int = 0
        set(value) {
            // The setter runs only on assignment, so the initial 0 is not drawn until charge is
            // first set.
            field = value
            valueLazy?.text = context.getString(R.string.charge_format_string, value)


            // Low charge is drawn as a small sliver through the secondary progress
            if (value <= 10) {
                // Charge 5 gives progress 0 and secondary 5, while charge 0 gives secondary 2, the
                // minimum sliver.
                indicatorLazy?.progress = 0
                indicatorLazy?.secondaryProgress = 2.coerceAtLeast(value)
            } else {
                // Charge 40 gives progress 40, and secondary stays fixed at 2.
                indicatorLazy?.progress = value
                indicatorLazy?.secondaryProgress = 2
            }
        }

    init {
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        // Inflates before reading attributes so the lazy views can find their children.
        View.inflate(context, R.layout.widget_pq_charge_progress, this)

        context.theme.obtainStyledAttributes(attrs, AppStyleables.PQChargeProgressView, 0, 0)
            .also {
                try {
                    // Styleable index 1 picks the title appearance, index 2 the value appearance
                    // and index 0 the progress drawable.
                    titleLazy?.setTextAppearance(
                        context,
                        it.getResourceId(
                            1,
                            R.style.ZenriVel_PQStatus_TextAppearance_Title
                        )
                    )

                    valueLazy?.setTextAppearance(
                        context,
                        it.getResourceId(
                            2,
                            -1
                        )
                    )

                    indicatorLazy?.progressDrawable = context.getDrawable(
                        it.getResourceId(
                            0,
                            R.drawable.pq_horizontal_progress
                        )
                    )
                } finally {
                    // Recycled in finally so the TypedArray is released even if applying a style
                    // throws.
                    it.recycle()
                }
            }

        // A max of 100 makes charge map directly onto the bar's scale.
        indicatorLazy?.max = 100
    }
}
