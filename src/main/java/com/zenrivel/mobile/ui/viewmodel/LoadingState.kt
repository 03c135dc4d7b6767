/*
 * Loading phases: not yet started, or a load in progress.
 */
package com.zenrivel.mobile.ui.viewmodel

enum class LoadingState {
    INIT,
    LOADING
}
