/*
 * Placeholder shown while the day loads: a BaseDayFragment that only inflates the loading layout
 * and leaves state handling to the base class.
 */
package com.zenrivel.mobile.ui.dailyfocus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.day.BaseDayFragment

class DayLoadingFragment : BaseDayFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Uses the fragment's own layoutInflater property instead of the inflater passed in.
        return layoutInflater.inflate(R.layout.fragment_day_loading, container, false)
    }
}
