package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.repository.ModuleLoader2

class DailyFocusViewModel : BaseViewModel() {
    /**
     * Passes ModuleLoader2 a reference to the dataProvider property rather than its current value.
     */
    val repository = ModuleLoader2(::dataProvider)
}
