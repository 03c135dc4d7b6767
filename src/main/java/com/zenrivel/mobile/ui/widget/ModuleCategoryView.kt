/*
 * Shows a category JsonObject as a swipeable pager of cards, one for each entry in its media list,
 * with a row of dot indicators below. setCategory installs a new adapter, sets the header,
 * inflates one dot per entry and then marks the first dot selected. PageIndicatorListener recolors
 * the dots on every page selection. The adapter builds each card from the entry's source message
 * and progress message. Card clicks go through the two listener fields, which are read at click
 * time, so listeners set after setCategory still take effect.
 */
package com.zenrivel.mobile.ui.widget

import com.zenrivel.mobile.repository.PostUtils
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.forEachIndexed
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getMediaList
import com.zenrivel.mobile.repository.getProgressMessage
import com.zenrivel.mobile.repository.getProgressPercent
import com.zenrivel.mobile.repository.getSubtitle
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.isCompleted
import com.zenrivel.mobile.repository.sourceMessage
import com.zenrivel.mobile.ui.descriptionView
import com.zenrivel.mobile.ui.headerView
import com.zenrivel.mobile.ui.progressBarView
import com.zenrivel.mobile.ui.progressLabelView
import com.zenrivel.mobile.ui.progressValueView
import com.zenrivel.mobile.ui.reviewActionView
import com.zenrivel.mobile.ui.startNewActionView
import com.zenrivel.mobile.ui.statusView
import com.zenrivel.mobile.ui.titleView

class ModuleCategoryView(context: Context?, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * Read when the card or its review action is clicked, not when the card is built; while null,
     * those clicks do nothing.
     */
    private var onModuleClickListener: ((JsonObject) -> Unit)? = null
    /**
     * Invoked from a card's start-new action and read at click time, like the field above.
     */
    private var onNewModuleListener: ((JsonObject) -> Unit)? = null

    /**
     * These lazy lookups must run after the inflate in init has added the layout's children, or
     * they would find nothing.
     */
    private val pagerLazy: ViewPager by lazy { findViewById<ViewPager>(R.id.pager) }

    private val headerLazy: AppCompatTextView? by lazy { findViewById<AppCompatTextView>(R.id.header) }
    private val pagerIndicatorLazy: LinearLayout by lazy { findViewById<LinearLayout>(R.id.pager_indicator) }

    /**
     * Kept as a field so that setCategory can call onPageSelected(0) itself to paint the initial
     * dot state.
     */
    private val pageChangeListener = PageIndicatorListener()

    init {
        // Inflates with this view as parent, so the R.id lookups above resolve against the
        // inflated children.
        View.inflate(this.context, R.layout.widget_module_category_layout, this)

        // The gap between adjacent pages, in pixels, comes from a dimension resource.
        pagerLazy.pageMargin = this.context.resources.getDimensionPixelSize(R.dimen.dp16)
        pagerLazy.addOnPageChangeListener(pageChangeListener)
    }

    //region setCategory
    fun setCategory(category: JsonObject) {
        // Each call builds a fresh adapter; the ViewPager then creates pages on demand through
        // instantiateItem.
        pagerLazy?.adapter = CategoryPagerAdapter(context, category)

        headerLazy?.text = category.getTitle()
        // A missing media list gives zero dots, and getCount likewise reports zero pages.
        addIndicatorDots(category.getMediaList()?.size() ?: 0)
        // With three dots, dot 0 gets the selected drawable and dots 1 and 2 get the normal one.
        pageChangeListener.onPageSelected(0)
    }
    //endregion

    fun setOnModuleClickListener(listener: ((JsonObject) -> Unit)?) {
        onModuleClickListener = listener
    }

    fun setOnNewModuleListener(listener: ((JsonObject) -> Unit)?) {
        onNewModuleListener = listener
    }

    /**
     * Each dot is inflated with attachToRoot false and then added explicitly, so it gets layout
     * params for the indicator LinearLayout; dots are appended after any children already there.
     */
    private fun addIndicatorDots(count: Int) {
        val layoutInflater = LayoutInflater.from(context)

        for (i in 0 until count) {
            layoutInflater.inflate(R.layout.module_dot, pagerIndicatorLazy, false)?.also {
                pagerIndicatorLazy?.addView(it)
            }
        }
    }

    private inner class PageIndicatorListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) = Unit

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) = Unit

        /**
         * Matches each child's index against the page position: at position 2 of 4, only child 2
         * gets the selected drawable.
         */
        override fun onPageSelected(position: Int) {
            pagerIndicatorLazy.forEachIndexed { index: Int, view: View ->
                view.setBackgroundResource(
                    if (index == position) R.drawable.module_indicator_selected
                    else R.drawable.module_indicator_normal
                )
            }
        }

    }

    //region CategoryPagerAdapter
    private inner class CategoryPagerAdapter(
        context: Context,
        private val category: JsonObject
    ) : PagerAdapter() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * obj is the view that instantiateItem returned, so it can be removed directly.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            // Recomputed from the JSON on every call rather than cached.
            return category.getMediaList()?.size() ?: 0
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The view is not attached yet; it is added to the container only after its content is
            // filled in.
            val view = inflater.inflate(R.layout.widget_module_card, container, false)

            // A missing or non-object entry leaves the card as inflated, with no click handlers.
            category.getMediaList()?.get(position)?.asJsonObject?.also { message ->
                var subtitleText: String? = null
                // Fills the header, title, description and a duration status; a null duration from
                // PostUtils shows as 0.
                message.sourceMessage?.also {
                    view.headerView?.text = it.getTitle()
                    view.titleView?.let { textView ->
                        it.getSubtitle().also {
                            subtitleText = it
                            textView.text = it
                        }
                    }
                    view.descriptionView?.text = it.getDescription()
                    view.statusView?.text =
                        view.context.getString(R.string.module_duration, PostUtils.getDuration(it) ?: 0)
                }

                // Three card states: progress present and completed, progress present and not
                // completed, and no progress message at all (the run block).
                message.getProgressMessage()?.also {
                    // A subtitle "Basics" and progress title "Week 1" give "Basics: Week 1";
                    // without a subtitle the title is set to null.
                    view.titleView?.text = subtitleText?.let { subtitle -> "$subtitle: ${it.getTitle()}" }

                    // A completed card switches its status to the completed text, background and
                    // color, hides the progress widgets and stops being clickable, so only its
                    // start-new and review buttons act.
                    if (it.isCompleted()) {
                        view.statusView?.text = view.context.getString(R.string.status_completed)
                        view.statusView?.setBackgroundResource(R.drawable.module_status_background_completed)
                        view.statusView?.setTextColor(
                            ContextCompat.getColor(
                                view.context,
                                R.color.color_completed
                            )
                        )
                        view.progressBarView?.visibility = View.GONE
                        view.progressLabelView?.visibility = View.GONE
                        view.progressValueView?.visibility = View.GONE
                        view.startNewActionView?.visibility = View.VISIBLE
                        view.isClickable = false

                        view.startNewActionView?.setOnClickListener {
                            onNewModuleListener?.invoke(message)
                        }

                        view.reviewActionView?.visibility = View.VISIBLE
                        view.reviewActionView?.setOnClickListener {
                            onModuleClickListener?.invoke(message)
                        }
                    } else {
                        // The bar uses a 0 to 100 scale; a null percent shows as 0 in both the bar
                        // and the label.
                        view.progressBarView?.max = 100
                        view.progressBarView?.progress = it.getProgressPercent() ?: 0
                        view.progressValueView?.text = view.context.getString(
                            R.string.percent_format_string,
                            it.getProgressPercent() ?: 0
                        )

                        // While in progress, a tap anywhere on the card goes to
                        // onModuleClickListener.
                        view.setOnClickListener {
                            onModuleClickListener?.invoke(message)
                        }
                    }
                } ?: run {
                    // With no progress message, the card hides its progress widgets, shows a start
                    // button wired to onNewModuleListener and hides review.
                    view.progressBarView?.visibility = View.GONE
                    view.progressLabelView?.visibility = View.GONE
                    view.progressValueView?.visibility = View.GONE
                    view.startNewActionView?.visibility = View.VISIBLE
                    view.startNewActionView?.setText(R.string.start)
                    view.startNewActionView?.setOnClickListener {
                        onNewModuleListener?.invoke(message)
                    }

                    view.reviewActionView?.visibility = View.GONE
                }
            }

            // The view must be added to the container and returned so that isViewFromObject can
            // match it.
            container.addView(view)

            return view
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Each page is keyed by its own view, so comparing the two is enough.
            return view == obj
        }
    }
    //endregion
}
