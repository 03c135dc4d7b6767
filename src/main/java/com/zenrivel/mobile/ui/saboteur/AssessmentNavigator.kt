/*
 * The moves an assessment host offers its steps: finish, step back and step forward.
 */
package com.zenrivel.mobile.ui.saboteur

interface AssessmentNavigator {
    fun complete()
    fun previous()
    fun next()
}
