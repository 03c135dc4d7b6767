package com.zenrivel.mobile.ui.modules

import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenrivel.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModulesFragmentTest {

    @Test
    fun modulesTabShowsItsLayoutInTheContainer() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ModulesFragment(), "modules").commitNow()
        val view = activity.supportFragmentManager.findFragmentByTag("modules")!!.requireView()
        assertEquals(activity.getString(R.string.tab_modules), ((view as ViewGroup).getChildAt(0) as TextView).text.toString())
    }
}
