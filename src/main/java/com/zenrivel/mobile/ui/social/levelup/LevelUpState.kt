/*
 * Holds one level-up event: the tracker's key and the new level.
 */
package com.zenrivel.mobile.ui.social.levelup

data class LevelUpState(val target: String, val level: Int)
