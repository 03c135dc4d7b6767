/*
 * A follow view model whose list comes from a query-driven loader reading dataProvider.
 */
package com.zenrivel.mobile.ui.community2

class UserFollowingViewModel : FollowViewModel() {

    override val delegate = QueryDataLoader(this::dataProvider)
}
