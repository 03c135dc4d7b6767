/*
 * Maps a MuscleLevel to its integer level for use with Transformations.map.
 */
package com.zenrivel.mobile.ui.viewmodel

import androidx.arch.core.util.Function
import com.zenrivel.mobile.repository.MuscleLevel

object PqLevelMapper : Function<MuscleLevel, Int> {
    override fun apply(i: MuscleLevel): Int = i.level
}
