/*
 * Fills a saboteur card from a JSON object: name, a type-based icon, description, and a details
 * list rendered by SaboteursDetailsView. Child views are looked up once at construction. The
 * show-more control gets a SaboteurProfileToggleListener holding this view, which can reach
 * detailsView and showMoreView because they are internal.
 */
package com.zenrivel.mobile.ui.widget

import com.zenrivel.mobile.repository.getDetails
import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getName
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils

class SaboteurProfileView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private val iconView: ImageView?
    private val titleView: TextView?
    private val descriptionView: TextView?
    internal val detailsView: SaboteursDetailsView?
    internal val showMoreView: TextView?

    init {
        inflate(context, R.layout.item_saboteur, this)
        iconView = findViewById(R.id.icon)
        titleView = findViewById(R.id.title)
        descriptionView = findViewById(R.id.description)
        detailsView = findViewById(R.id.details)
        showMoreView = findViewById(R.id.show_more_less)
        showMoreView?.setOnClickListener(SaboteurProfileToggleListener(this))
    }

    fun setSaboteur(saboteur: JsonObject) {
        titleView?.text = saboteur.getName()
        val icon = getIconRes(PostUtils.getType(saboteur))
        // An unknown or missing type leaves the icon as it was, which may be one from an earlier
        // setSaboteur call.
        if (icon != null) {
            iconView?.setImageResource(icon)
        }
        descriptionView?.text = saboteur.getDescription()
        // Without details, the details view keeps whatever it last showed.
        saboteur.getDetails()?.let { detailsView?.setInfo(it) }
    }

    /**
     * Maps type strings to drawables; any other string, or null, gives null.
     */
    private fun getIconRes(type: String?): Int? {
        return when (type) {
            "hyper_rational" -> R.drawable.ic_saboteur_hyper_rational
            "hyper_vigilant" -> R.drawable.ic_saboteur_hyper_vigilant
            "victim" -> R.drawable.ic_saboteur_victim
            "avoider" -> R.drawable.ic_saboteur_avoider
            "pleaser" -> R.drawable.ic_saboteur_pleaser
            "restless" -> R.drawable.ic_saboteur_restless
            "hyper_achiever" -> R.drawable.ic_saboteur_hyper_achiever
            "judge" -> R.drawable.ic_saboteur_judge
            "controller" -> R.drawable.ic_saboteur_controller
            "stickler" -> R.drawable.ic_saboteur_stickler
            else -> null
        }
    }
}
