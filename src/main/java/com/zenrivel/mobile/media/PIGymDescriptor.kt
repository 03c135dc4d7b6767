/*
 * Parcelable value that wraps one Int, pqRepsPerM, and bases equality, hash and string form only
 * on it. The parcel layout is a single int: writeToParcel writes it, and the Parcel constructor
 * reads it back. CREATOR calls that constructor when Android unparcels an instance.
 */
package com.zenrivel.mobile.media

import android.os.Parcel
import android.os.Parcelable

class PIGymDescriptor(val pqRepsPerM: Int) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readInt()) {
    }

    override fun equals(other: Any?): Boolean =
            this === other || other is PIGymDescriptor && pqRepsPerM == other.pqRepsPerM

    /**
     * The hash is the field itself, so two instances that are equal always hash alike.
     */
    override fun hashCode() = pqRepsPerM

    override fun toString() =
            "PIGymDescriptor(pqRepsPerM=$pqRepsPerM)"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(pqRepsPerM)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<PIGymDescriptor> {
            override fun createFromParcel(parcel: Parcel): PIGymDescriptor {
                return PIGymDescriptor(parcel)
            }

            override fun newArray(size: Int): Array<PIGymDescriptor?> {
                return arrayOfNulls(size)
            }
        }
    }
}
