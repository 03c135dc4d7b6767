package com.zenrivel.mobile.ui.modules

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
/** The modules list (ModulesActivity, which a push turns on) against the backend stand-in's categories. */
class ModulesActivityTest {
    @Test
    fun categoriesShowAsChipsThatFilterTheirModules() {
        StandIn.fresh()
        StandIn.signUp("zed@example.com")
        val a = Robolectric.buildActivity(ModulesActivity::class.java).setup().get()
        val chips = a.findViewById<LinearLayout>(R.id.categories)
        val list = a.findViewById<LinearLayout>(R.id.modules_list)
        val end = System.currentTimeMillis() + 10000
        while (chips.childCount < 3 && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(2) }
        // "All" and one chip a category, one module view a category.
        assertEquals(listOf("All", "Basics", "Going deeper"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
        assertEquals(2, list.childCount)
        chips.getChildAt(2).performClick()
        assertTrue(chips.getChildAt(2).isSelected)
        assertEquals(View.GONE, list.getChildAt(0).visibility)
        assertEquals(View.VISIBLE, list.getChildAt(1).visibility)
    }
}
