/*
 * Describes a named arrangement of cells tied to a template id, with a slide duration that
 * defaults to 5, and passes through a Parcel field by field. The parcel constructor must read the
 * fields in exactly the order writeToParcel writes them, because a Parcel stores no field names.
 */
package com.dralaria.btlpult.data

import android.os.Parcel
import android.os.Parcelable

data class Layout(
    val id: String,
    val templateId: String,
    val name: String,
    val cells: List<Cell> = emptyList(),
    val slideDuration: Int = 5
) : Parcelable {
    /**
     * Null strings become empty strings, and the nested cells are rebuilt through Cell's CREATOR.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.createTypedArrayList(Cell) ?: emptyList(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(templateId)
        parcel.writeString(name)
        parcel.writeTypedList(cells)
        parcel.writeInt(slideDuration)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Layout> {
        override fun createFromParcel(parcel: Parcel) = Layout(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Layout?>(size)
    }
}
