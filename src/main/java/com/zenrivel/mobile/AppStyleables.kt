package com.zenrivel.mobile

/** The attribute arrays that the custom views in ui/widget read, indexed as res/values/attrs.xml orders them. */
object AppStyleables {
    val PIErrorView: IntArray = R.styleable.PIErrorView
    val PQChargeProgressView: IntArray = R.styleable.PQChargeProgressView
    val PQMuscleProgressView: IntArray = R.styleable.PQMuscleProgressView
    val PQRepsProgressView: IntArray = R.styleable.PQRepsProgressView
    val SageView: IntArray = R.styleable.SageView
}
