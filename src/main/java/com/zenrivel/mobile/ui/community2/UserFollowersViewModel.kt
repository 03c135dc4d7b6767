/*
 * Supplies follower pages through a PagedDataLoader backed by dataStore.
 */
package com.zenrivel.mobile.ui.community2

class UserFollowersViewModel : FollowViewModel() {
    override val delegate: PagedDataLoader = PagedDataLoader(dataProvider = ::dataStore)
}
