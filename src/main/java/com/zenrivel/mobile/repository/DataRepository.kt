package com.zenrivel.mobile.repository

/** The data provider under the name that the loaders, workers and screens of this package use. */
typealias DataRepository = com.zenrivel.mobile.data.PIDataProvider
