/*
 * Holds one grid position (column and row) with the media file paths attached to it, and passes
 * through an Android Parcel by writing and reading those three fields in the same order.
 */
package com.dralaria.btlpult.data

import android.os.Parcel
import android.os.Parcelable

data class Cell(
    val column: Int,
    val row: Int,
    val mediaFiles: List<String> = emptyList()
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.createStringArrayList() ?: emptyList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(column)
        parcel.writeInt(row)
        parcel.writeStringList(mediaFiles)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Cell> {
        override fun createFromParcel(parcel: Parcel) = Cell(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Cell?>(size)
    }
}
