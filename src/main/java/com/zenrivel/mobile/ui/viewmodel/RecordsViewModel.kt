/*
 * Exposes a step-detail loader bound to the view model's provider.
 */
package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.repository.StepDetailLoader

class RecordsViewModel : BaseViewModel() {

    val records = StepDetailLoader(::dataProvider)

}
