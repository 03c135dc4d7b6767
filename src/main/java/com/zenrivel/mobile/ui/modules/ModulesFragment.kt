/*
 * Inflates the fragment_modules layout without attaching it to the container and adds no behaviour
 * beyond what UIFragment provides.
 */
package com.zenrivel.mobile.ui.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.UIFragment

class ModulesFragment : UIFragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_modules, container, false)
    }
}
