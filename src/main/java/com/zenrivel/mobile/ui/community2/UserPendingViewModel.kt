/*
 * A follow view model whose state delegate is a UserActionViewModel built from the dataStore
 * getter.
 */
package com.zenrivel.mobile.ui.community2

class UserPendingViewModel : FollowViewModel() {

    private val stateHolder: UserActionViewModel = UserActionViewModel(this::dataStore)
    override val delegate: UserActionViewModel
        get() = stateHolder

}
