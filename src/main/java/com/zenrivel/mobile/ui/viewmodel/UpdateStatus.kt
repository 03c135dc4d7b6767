/*
 * States of an update check, including a version that is not supported.
 */
package com.zenrivel.mobile.ui.viewmodel

enum class UpdateStatus {
    INIT,
    UPDATING,
    COMPLETED,
    VERSION_NOT_SUPPORTED
}
