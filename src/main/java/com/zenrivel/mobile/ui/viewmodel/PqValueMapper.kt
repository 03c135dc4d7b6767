/*
 * Maps a MuscleLevel to its float value for use with Transformations.map.
 */
package com.zenrivel.mobile.ui.viewmodel

import androidx.arch.core.util.Function
import com.zenrivel.mobile.repository.MuscleLevel

object PqValueMapper : Function<MuscleLevel, Float> {
    override fun apply(i: MuscleLevel): Float = i.value
}
