/*
 * Exposes a step loader bound to this view model's data provider.
 */
package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.repository.StepLoader

class StoreViewModel : BaseViewModel() {

    val store = StepLoader(::dataProvider)

}
