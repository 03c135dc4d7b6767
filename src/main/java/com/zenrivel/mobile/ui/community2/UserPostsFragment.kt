package com.zenrivel.mobile.ui.community2

class UserPostsFragment : CommunityActionController(false) {

    /**
     * Created on first use, when delegate is first read.
     */
    private val viewModel by lazy { UserPostsLoader(this::dataProvider) }

    override val delegate: CommunityStateHolder get() = viewModel
}
