/*
 * Parcelable description of one media item: its id, date, type, Uri, header and title text,
 * duration, an Intent to open, and optional gym and tool descriptors. writeToParcel writes the ten
 * fields in a fixed order, and the Parcel constructor reads them back in that same order. Adding
 * or reordering a field therefore means changing both places together. CREATOR sends unparceling
 * through that constructor, and PIMediaService carries instances as an Intent extra.
 */
package com.zenrivel.mobile.media

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * Identity is the mediaId alone: equals and hashCode ignore every other field. Two descriptors with the
 * same mediaId but a different title or uri compare equal.
 */
class PIMediaDescriptor(
    val mediaId: String,
    val date: String,
    val type: Int,
    val uri: Uri,
    val header: String,
    val title: String,
    val duration: Int,
    val intent: Intent,
    val gymDescriptor: PIGymDescriptor? = null,
    val toolDescriptor: PIToolDescriptor? = null
) : Parcelable {
    /**
     * Any required string, Uri or Intent that reads back as null throws RuntimeException, so a
     * damaged parcel fails outright instead of giving a partial descriptor. Only the gym and tool
     * descriptors may come back null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: throw RuntimeException(),
            parcel.readString() ?: throw RuntimeException(),
            parcel.readInt(),
            parcel.readParcelable(Uri::class.java.classLoader) ?: throw RuntimeException(),
            parcel.readString() ?: throw RuntimeException(),
            parcel.readString() ?: throw RuntimeException(),
            parcel.readInt(),
            parcel.readParcelable(Intent::class.java.classLoader) ?: throw RuntimeException(),
            parcel.readParcelable(PIGymDescriptor::class.java.classLoader),
            parcel.readParcelable(PIToolDescriptor::class.java.classLoader)
    ) {
    }

    override fun equals(other: Any?): Boolean =
            other is PIMediaDescriptor && other.mediaId == mediaId

    override fun hashCode() = mediaId.hashCode()

    /**
     * Unlike equals, the string form lists every field, which helps tell apart two logged
     * descriptors that share a mediaId.
     */
    override fun toString() = "PIMediaDescriptor(mediaId=${mediaId}, date=$date, type=$type, uri=$uri, header=$header, title=$title, duration=$duration, intent=$intent, gymDescriptor=$gymDescriptor, toolDescriptor=$toolDescriptor)"

    /**
     * The parcel parameter is nullable, and a null parcel writes nothing at all.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.run {
            writeString(mediaId)
            writeString(date)
            writeInt(type)
            writeParcelable(uri, flags)
            writeString(header)
            writeString(title)
            writeInt(duration)
            writeParcelable(intent, flags)
            // A null gym or tool descriptor is written as a null parcelable, and the constructor
            // reads it back as null.
            writeParcelable(gymDescriptor, flags)
            writeParcelable(toolDescriptor, flags)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PIMediaDescriptor> {
            override fun createFromParcel(parcel: Parcel) = PIMediaDescriptor(parcel)

            override fun newArray(size: Int): Array<PIMediaDescriptor?> = arrayOfNulls(size)
        }
    }
}
