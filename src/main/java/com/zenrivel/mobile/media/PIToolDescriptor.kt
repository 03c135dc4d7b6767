/*
 * Parcelable holder of three integer settings. The Parcel constructor reads them in the order
 * writeToParcel writes them (pqReps, powerPoints, coolDownS), and both must change together.
 */
package com.zenrivel.mobile.media

import android.os.Parcel
import android.os.Parcelable

data class PIToolDescriptor(
    val pqReps: Int,
    val powerPoints: Int,
    val coolDownS: Int,
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pqReps)
        parcel.writeInt(powerPoints)
        parcel.writeInt(coolDownS)
    }

    override fun describeContents(): Int = 0

    /**
     * Android looks for a companion named CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<PIToolDescriptor> {
        override fun createFromParcel(parcel: Parcel): PIToolDescriptor {
            return PIToolDescriptor(parcel)
        }

        override fun newArray(size: Int): Array<PIToolDescriptor?> {
            return arrayOfNulls(size)
        }
    }
}
