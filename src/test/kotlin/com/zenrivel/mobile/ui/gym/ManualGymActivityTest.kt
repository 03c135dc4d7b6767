/*
 * Checks ManualGymActivity's rep counter: minus never goes below 0, leading zeros are dropped, a
 * count too long for an Int is ignored, and done returns the count with RESULT_OK.
 */
package com.zenrivel.mobile.ui.gym

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.zenrivel.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManualGymActivityTest {

    @Test
    fun repsStayAtZeroOrMoreDropLeadingZerosAndComeBackWithDone() {
        val activity = Robolectric.buildActivity(ManualGymActivity::class.java).setup().get()
        val reps = activity.findViewById<EditText>(R.id.pq_reps)

        activity.findViewById<View>(R.id.minus).performClick()
        assertEquals("0", reps.text.toString())
        reps.setText("007")
        assertEquals("7", reps.text.toString())
        // A count too long for an Int keeps the last one.
        reps.setText("12345678901")
        activity.findViewById<View>(R.id.plus).performClick()
        // The kept value is 7 (from "007", since the 11-digit entry is ignored), and plus makes it
        // the 8 returned under extra_pq_reps.
        activity.findViewById<View>(R.id.done).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(8, shadowOf(activity).resultIntent.getIntExtra("extra_pq_reps", -1))
    }
}
