/*
 * Checks under Robolectric that tapping MainActivity's modules entry turns its modules container
 * from gone to visible. It also checks that the container holds the view of the fragment tagged
 * "modules", whose first child shows the modules tab title. The community service's binder is
 * registered and handMediaService is called before MainActivity is built, so both exist when its
 * setup runs.
 */
package com.zenrivel.mobile.ui.modules

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenrivel.mobile.media.handMediaService
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.community.PICommunityService
import com.zenrivel.mobile.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ModulesFragmentTest {

    @Test
    fun theModulesTabShowsItsPageInItsContainer() {
        StandIn.fresh()
        StandIn.signUp("tab@example.com")
        val app = RuntimeEnvironment.getApplication()
        // Registers the binder of a freshly created PICommunityService under that component, so a
        // bindService for it during MainActivity's setup is answered with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PICommunityService::class.java),
            Robolectric.buildService(PICommunityService::class.java).create().get().onBind(null))
        handMediaService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val container = activity.findViewById<ViewGroup>(R.id.modules_container)
        assertEquals(View.GONE, container.visibility)
        activity.findViewById<View>(R.id.modules).performClick()
        // Runs what the click posted to the main looper, so the fragment transaction and the
        // visibility change are done before they are checked.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, container.visibility)
        val page = activity.supportFragmentManager.findFragmentByTag("modules")!!.requireView() as ViewGroup
        // The page's view must sit directly in the container, not nested deeper.
        assertEquals(container, page.parent)
        assertEquals(activity.getString(R.string.tab_modules), (page.getChildAt(0) as TextView).text.toString())
    }
}
