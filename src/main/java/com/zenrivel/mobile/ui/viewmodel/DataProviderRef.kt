/*
 * Bound reflective reference to a WorksheetPdfViewModel's dataProvider property. get reads the
 * property from the bound receiver on every call, and the name, owner class and JVM getter
 * signature describe that property to Kotlin reflection.
 */
package com.zenrivel.mobile.ui.viewmodel

import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class DataProviderRef(receiver: WorksheetPdfViewModel) : PropertyReference0(receiver) {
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
