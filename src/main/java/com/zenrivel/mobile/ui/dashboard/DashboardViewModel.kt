package com.zenrivel.mobile.ui.dashboard

/** The toolbar's name for the main screen's view model. */
typealias DashboardViewModel = com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
