package com.zenrivel.mobile.ui.community2

class UserPostsFragment : CommunityActionController(false) {

    /**
     * Created on first use, when createLoader asks for it.
     */
    private val viewModel by lazy { UserPostsLoader(this::dataProvider) }

    override fun createLoader(): CommunityStateHolder = viewModel
}
