/*
 * Bound reference to a WorksheetPdfViewModel's dataProvider, built the same way as
 * DataProviderRef. get returns the receiver's current dataProvider on each call, and the name,
 * owning class and getter signature let Kotlin reflection identify the property.
 */
package com.zenrivel.mobile.ui.viewmodel

import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class DataProviderRefCopy(receiver: WorksheetPdfViewModel) : PropertyReference0(receiver) {
    override fun get(): Any? {
        return (boundReceiver as WorksheetPdfViewModel).dataProvider
    }

    override fun getName(): String {
        return "dataProvider"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(WorksheetPdfViewModel::class.java)
    }

    override fun getSignature(): String {
        return "getDataProvider()Lcom/zenrivel/mobile/data/PIDataProvider;"
    }

}
