/*
 * Pages through the saboteur assessment preview and result, and also the selection page when no
 * top saboteurs are stored. It serves as the AssessmentNavigator for those pages: next and
 * previous move the ViewPager, and complete closes with RESULT_OK. Going back from the first page
 * closes with RESULT_CANCELED. UserPreferences is read lazily for hasTopSaboteurs, which sets the
 * page count and both flags of the result page.
 */
package com.zenrivel.mobile.ui.saboteur

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.viewmodel.AssessmentPreviewViewModel

class SaboteursAssessmentResultActivity : ViewModelActivity<AssessmentPreviewViewModel>(),
    AssessmentNavigator {

    private val pager: ViewPager? by lazy { findViewById<ViewPager>(R.id.pager) }
    private val resultHelper: UserPreferences by lazy { UserPreferences(this) }
    override fun complete() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun previous() {
        // A missing pager counts as page 0, so previous then closes the screen.
        val i = pager?.currentItem ?: 0
        if (i > 0) {
            pager?.setCurrentItem(i - 1, true)
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Moves one page forward with animation. With a null pager it does nothing.
     */
    override fun next() {
        pager?.setCurrentItem((pager?.currentItem ?: 0) + 1, true)
    }

    override val viewModel: AssessmentPreviewViewModel
        get() = ViewModelProviders.of(this).get(AssessmentPreviewViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saboteurs_assessment)

        // Toolbar back closes at once with no result set. previous, by contrast, first steps back
        // a page.
        findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { finish() }

        viewModel.initialize(this)

        pager?.adapter = ResultPagerAdapter()

    }

    private inner class ResultPagerAdapter :
        FragmentPagerAdapter(supportFragmentManager) {
        // Counted once: the selection page saves the top saboteurs, and the pager's pages don't change.
        private val pages = if (resultHelper.hasTopSaboteurs) 2 else 3

        // The last page is skipped when top saboteurs are already known
        override fun getCount(): Int {
            return pages
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> SaboteursPreviewFragmentFactory.newInstance()
                // Both flags are true only when no top saboteurs are stored. For example, a first
                // run gets three pages with both flags true, and a stored set gives two pages with
                // both flags false.
                1 -> SaboteursResultFragmentFactory.newInstance(
                    !resultHelper.hasTopSaboteurs,
                    !resultHelper.hasTopSaboteurs
                )
                2 -> SaboteursSelectionFragmentFactory.newInstance()
                else -> throw RuntimeException("Unknown position")
            }
        }
    }
}
