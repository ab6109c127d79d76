/*
 * Checks DataRepository and the Layout and Cell parcels directly, without screens. One test covers
 * how updates and deletes treat repeated and unknown ids; another covers how a refresh treats a
 * missing or "null" stored JSON. A parcel test checks that a layout reads back equal and that a
 * Cell written with a null file list reads back with an empty one.
 */
package com.dralaria.btlpult

import android.content.Context
import android.os.Parcel
import com.dralaria.btlpult.data.Cell
import com.dralaria.btlpult.data.DataRepository
import com.dralaria.btlpult.data.Layout
import com.dralaria.btlpult.data.Template
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules of DataRepository and of Layout and Cell parcels that the screens rest on.
 */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @Before
    fun clearData() {
        DataRepository.getAllTemplates().forEach { DataRepository.deleteTemplate(it.id, context) }
        DataRepository.getAllLayouts().forEach { DataRepository.deleteLayout(it.id, context) }
    }

    @Test
    fun updateReplacesFirstSameIdOrAppendsAndDeleteRemovesEveryCopy() {
        val first = Layout("a", "t", "A")
        // Adding the same layout twice keeps both copies.
        DataRepository.addLayout(first, context)
        DataRepository.addLayout(first, context)
        // Only the first entry with id "a" is renamed; the second copy stays unchanged.
        DataRepository.updateLayoutWithCells(first.copy(name = "B"), context)
        val other = Layout("c", "t", "C", listOf(Cell(0, 0, listOf("/m/a.png"))))
        // An id not yet stored is appended.
        DataRepository.updateLayoutWithCells(other, context)
        assertEquals(listOf(first.copy(name = "B"), first, other), DataRepository.getAllLayouts())

        // Both copies of "a" are removed; an unknown id changes nothing.
        DataRepository.deleteLayout("a", context)
        DataRepository.deleteLayout("unknown", context)
        // Reloading from storage gives the same list, so memory and storage agree.
        DataRepository.refreshLayouts(context)
        assertEquals(listOf(other), DataRepository.getAllLayouts())
    }

    @Test
    fun loadKeepsListWithoutSavedJsonAndClearsOnJsonNull() {
        val template = Template("t", "Шаблон 1x1", 1, listOf(1))
        DataRepository.addTemplate(template, context)
        // Without a stored key, the refresh keeps the list in memory.
        prefs.edit().remove("saved_templates").commit()
        DataRepository.refreshTemplates(context)
        assertEquals(listOf(template), DataRepository.getAllTemplates())

        // The JSON literal null clears the list.
        prefs.edit().putString("saved_templates", "null").commit()
        DataRepository.refreshTemplates(context)
        assertEquals(emptyList<Template>(), DataRepository.getAllTemplates())
    }

    @Test
    fun layoutAndCellReadBackFromParcel() {
        val layout = Layout("l", "t", "Витрина", listOf(Cell(0, 1, listOf("/m/a.png")), Cell(1, 0)), 7)
        val parcel = Parcel.obtain()
        layout.writeToParcel(parcel, 0)
        // Rewinds the parcel so reading starts where writing did.
        parcel.setDataPosition(0)
        assertEquals(layout, Layout.createFromParcel(parcel))

        // A null file list reads back as an empty one.
        parcel.setDataPosition(0)
        // A Cell is written here by hand as column, row and then a file list; here that list is
        // null.
        parcel.writeInt(2)
        parcel.writeInt(3)
        parcel.writeStringList(null)
        parcel.setDataPosition(0)
        assertEquals(Cell(2, 3), Cell.createFromParcel(parcel))
        parcel.recycle()
    }
}
