/*
 * Parcelable snapshot of one item's playback, carrying its descriptor, state, timings and pqReps.
 * The Parcel constructor reads fields in the same order that writeToParcel writes them.
 */
package com.zenrivel.mobile.media

import android.os.Parcel
import android.os.Parcelable

data class PlaybackData(
    val descriptor: PIMediaDescriptor,
    val uiState: PlaybackState,
    val duration: Long,
    val progress: Long,
    val totalProgress: Long,
    val pqReps: Int,
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readParcelable(PIMediaDescriptor::class.java.classLoader) ?: throw RuntimeException(),
        PlaybackState.values()[parcel.readInt()],
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(descriptor, flags)
        parcel.writeInt(uiState.ordinal)
        parcel.writeLong(duration)
        parcel.writeLong(progress)
        parcel.writeLong(totalProgress)
        parcel.writeInt(pqReps)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PlaybackData> {
        override fun createFromParcel(parcel: Parcel): PlaybackData {
            return PlaybackData(parcel)
        }

        override fun newArray(size: Int): Array<PlaybackData?> {
            return arrayOfNulls(size)
        }
    }

}
