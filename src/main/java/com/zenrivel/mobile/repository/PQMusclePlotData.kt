/*
 * Holds a day count and three plot series, each a list of float pairs.
 */
package com.zenrivel.mobile.repository

data class PQMusclePlotData(
    val days: Int,
    val recommendedPlot: ArrayList<Pair<Float, Float>>,
    val minimumPlot: ArrayList<Pair<Float, Float>>,
    val userPlot: ArrayList<Pair<Float, Float>>
)
