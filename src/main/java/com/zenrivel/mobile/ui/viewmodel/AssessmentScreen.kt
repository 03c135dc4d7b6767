/*
 * Names the three screens an assessment flow can show.
 */
package com.zenrivel.mobile.ui.viewmodel

enum class AssessmentScreen {
    ASSESSMENT_PREVIEW,
    ASSESSMENT_DETAILS,
    ASSESSMENT_SELECTION
}
