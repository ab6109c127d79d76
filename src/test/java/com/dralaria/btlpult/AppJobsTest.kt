/*
 * Runs the app under Robolectric from MainActivity and checks the real screens through clicks on
 * their views. Data is seeded through DataRepository before start, and results are checked on the
 * screen, in the repository and in the "app_prefs" SharedPreferences. Fragment transactions are
 * committed asynchronously, so start, click and back each drain the main looper before anything is
 * asserted. clearData runs before each test because the repository's lists outlive a single test.
 */
package com.dralaria.btlpult

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import com.dralaria.btlpult.data.Cell
import com.dralaria.btlpult.data.DataRepository
import com.dralaria.btlpult.data.Layout
import com.dralaria.btlpult.data.Template
import com.dralaria.btlpult.fragments.CreateTemplateFragment
import com.dralaria.btlpult.fragments.LayoutsFragment
import com.dralaria.btlpult.fragments.MyCollectionFragment
import com.dralaria.btlpult.fragments.ShowLayoutFragment
import com.dralaria.btlpult.fragments.TemplatesFragment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog

/**
 * The app's jobs, from MainActivity through the real screens, by clicks on their views.
 */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The same application context the app uses, so its preferences file is shared with it.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Tests read the stored JSON here under the keys saved_templates and saved_layouts.
     */
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, because after controller.recreate() the controller holds a new activity instance.
     */
    private val activity get() = controller.get()

    @Before
    fun clearData() {
        // DataRepository keeps its lists in memory from one test to the next.
        DataRepository.getAllTemplates().forEach { DataRepository.deleteTemplate(it.id, context) }
        // Deleting through the repository also stores the emptied lists, so both memory and
        // storage start empty.
        DataRepository.getAllLayouts().forEach { DataRepository.deleteLayout(it.id, context) }
    }

    private fun start() {
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /**
     * Runs pending main-looper tasks, among them committed fragment transactions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun click(view: View) {
        view.performClick()
        idle()
    }

    /**
     * Finds the first view with this id in the activity.
     */
    private fun click(id: Int) = click(activity.findViewById<View>(id))

    private fun back() {
        activity.onBackPressed()
        idle()
    }

    /** Every view with this id on the screen, in the order they are drawn. */
    private fun views(id: Int, view: View = activity.window.decorView): List<View> =
        listOf(view).filter { it.id == id } +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(id, group.getChildAt(it)) } }
                ?: emptyList())

    /**
     * Every match must be a TextView, or the cast fails.
     */
    private fun texts(id: Int) = views(id).map { (it as TextView).text.toString() }

    /**
     * The template is stored before start so that the templates screen lists it; single() also
     * checks that exactly one is listed.
     */
    private fun openTemplate(template: Template) {
        DataRepository.addTemplate(template, context)
        start()
        click(R.id.createNewLayoutButton)
        click(views(R.id.templateName).single())
    }

    @Test
    fun startShowsCollectionAndBackReturnsToIt() {
        start()
        assertTrue(screen() is MyCollectionFragment)
        click(R.id.createNewLayoutButton)
        assertTrue(screen() is TemplatesFragment)
        back()
        assertTrue(screen() is MyCollectionFragment)
    }

    @Test
    fun makeTemplateStoresAndListsIt() {
        start()
        click(R.id.createNewLayoutButton)
        click(R.id.createNewTemplateButton)
        assertTrue(screen() is CreateTemplateFragment)
        // Position 2 selects 3 columns, as the saved name and column count below show.
        activity.findViewById<Spinner>(R.id.columnsSpinner).setSelection(2)
        idle()
        val rows = activity.findViewById<LinearLayout>(R.id.rowsContainer)
        listOf(2, 1, 3).forEachIndexed { column, count ->
            ((rows.getChildAt(column) as ViewGroup).getChildAt(1) as Spinner).setSelection(count - 1)
        }
        idle()
        // The preview has one view per cell: 2 + 1 + 3 = 6.
        assertEquals(6, activity.findViewById<GridLayout>(R.id.templatePreview).childCount)

        click(R.id.saveTemplateButton)
        assertTrue(screen() is TemplatesFragment)
        assertEquals(listOf("Шаблон 3x2x1x3"), texts(R.id.templateName))
        val template = DataRepository.getAllTemplates().single()
        // The id is generated, so it is taken from the stored template.
        assertEquals(Template(template.id, "Шаблон 3x2x1x3", 3, listOf(2, 1, 3)), template)
    }

    @Test
    fun templateTapOpensLayoutScreenWithItsCells() {
        openTemplate(Template("t", "Шаблон 2x1x2", 2, listOf(1, 2)))
        assertTrue(screen() is LayoutsFragment)
        // Cells are labelled by column and then row, counting from 1.
        assertEquals(listOf("Столбец 1, строка 1", "Столбец 2, строка 1", "Столбец 2, строка 2"), texts(R.id.cellText))
        // Delete is hidden for a new layout.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.deleteButton).visibility)
    }

    @Test
    fun deleteTemplateOnlyAfterConfirmation() {
        DataRepository.addTemplate(Template("t", "Шаблон 1x1", 1, listOf(1)), context)
        start()
        click(R.id.createNewLayoutButton)
        // A long press on the single template name opens a confirmation dialog; the tapped button
        // decides whether it is deleted.
        fun answer(button: Int) {
            views(R.id.templateName).single().performLongClick()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
        }
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("Шаблон 1x1"), texts(R.id.templateName))
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), texts(R.id.templateName))
        // Deletion also writes the empty list to storage.
        assertEquals("[]", prefs.getString("saved_templates", null))
    }

    @Test
    fun makeLayoutFromPickedFilesAndShowIt() {
        openTemplate(Template("t", "Шаблон 2x1x2", 2, listOf(1, 2)))
        // The click is sent to the parent view of the first cell's text.
        click(views(R.id.cellText).first().parent as View)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        // OpenMultipleDocuments asks for several documents at once.
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val names = listOf("a.png", "b.mp4")
        val uris = names.map { Uri.parse("content://picker/$it") }
        // Each uri gets a one-row display-name cursor and its content, which copyToFiles reads.
        names.zip(uris).forEach { (name, uri) ->
            shadowOf(activity.contentResolver).setCursor(uri, NameCursor(name))
            shadowOf(activity.contentResolver).registerInputStream(uri, "$name data".byteInputStream())
        }
        // Several picked documents arrive as ClipData items.
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, picked)
        idle()
        // The picked files outlive the screen's recreation.
        controller.recreate()
        idle()
        assertEquals(listOf("Файлов: 2", "Файлов: 0", "Файлов: 0"), texts(R.id.mediaCount))

        activity.findViewById<EditText>(R.id.name).setText("Витрина")
        click(R.id.saveButton)
        // copyToFiles stores each file under its display name in filesDir.
        val files = names.map { File(context.filesDir, it).absolutePath }
        val layout = DataRepository.getAllLayouts().single()
        // Only the first cell has files; the other two stay as the template made them.
        assertEquals(Layout(layout.id, "t", "Витрина", listOf(Cell(0, 0, files), Cell(1, 0), Cell(1, 1))), layout)
        assertEquals("b.mp4 data", File(files[1]).readText())
        assertTrue(screen() is ShowLayoutFragment)
        // The show screen loads the first file of column 0.
        assertTrue(picture(0).contains(files[0]))
    }

    @Test
    fun collectionListsLayoutsAndTapOpensEdit() {
        DataRepository.addLayout(Layout("a", "t", "Витрина"), context)
        DataRepository.addLayout(Layout("b", "t", "Зал"), context)
        start()
        // Layouts are listed in the order they were added.
        assertEquals(listOf("Витрина", "Зал"), texts(R.id.layoutName))
        // The second entry opens the edit screen for "b".
        click(views(R.id.layoutName)[1])
        assertTrue(screen() is LayoutsFragment)
        assertEquals("Зал", activity.findViewById<EditText>(R.id.name).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.deleteButton).visibility)
    }

    @Test
    fun editLayoutSavesInPlaceCancelDropsDeleteRemoves() {
        val saved = Layout("l", "t", "Витрина", listOf(Cell(0, 0, listOf("/m/a.png"))))
        DataRepository.addLayout(saved, context)
        start()
        activity.navigateToFragment(LayoutsFragment.newInstanceForEdit("l"))
        idle()
        assertEquals(listOf("Файлов: 1"), texts(R.id.mediaCount))
        activity.findViewById<EditText>(R.id.name).setText("Зал")
        // A progress set from code also reaches the listener, which updates the label.
        activity.findViewById<SeekBar>(R.id.durationSeekBar).progress = 8
        assertEquals(listOf("Длительность слайда: 8 с"), texts(R.id.durationText))
        click(R.id.saveButton)
        assertTrue(screen() is ShowLayoutFragment)
        // Saving an existing layout replaces it in place, so the list still holds one entry.
        assertEquals(listOf(saved.copy(name = "Зал", slideDuration = 8)), DataRepository.getAllLayouts())

        // Back leaves the show screen for the editor; Cancel then drops "Другое".
        back()
        activity.findViewById<EditText>(R.id.name).setText("Другое")
        click(R.id.cancelButton)
        assertEquals(listOf("Зал"), texts(R.id.layoutName))

        click(views(R.id.layoutName).single())
        click(R.id.deleteButton)
        // Delete closes the editor and returns to the collection.
        assertTrue(screen() is MyCollectionFragment)
        assertEquals(emptyList<String>(), texts(R.id.layoutName))
        assertEquals("[]", prefs.getString("saved_layouts", null))
    }

    private fun shownIn(column: Int): View =
        activity.findViewById<View>(R.id.layoutContainer).findViewWithTag<ViewGroup>(Pair(column, 0)).getChildAt(0)

    /** What Glide was asked to load into the cell's picture. */
    private fun picture(column: Int) =
        shownIn(column).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()

    @Test
    fun showAdvancesPicturesOnTimerAndVideosWhenTheyEnd() {
        // Two columns with one cell each: column 0 has two pictures, column 1 has a video and then
        // a picture, and slides last 2 seconds.
        DataRepository.addTemplate(Template("t", "Шаблон 2x1x1", 2, listOf(1, 1)), context)
        val cells = listOf(Cell(0, 0, listOf("/m/a.png", "/m/b.png")), Cell(1, 0, listOf("/m/v.mp4", "/m/c.png")))
        DataRepository.addLayout(Layout("l", "t", "Витрина", cells, slideDuration = 2), context)
        start()
        activity.navigateToFragment(ShowLayoutFragment.newInstance("l"))
        idle()
        assertTrue(picture(0).contains("/m/a.png"))
        assertEquals("file:///m/v.mp4", shadowOf(shownIn(1) as VideoView).videoURIString)

        // After 2 seconds the picture column moves to b.png, while the video stays, since the
        // timer does not move it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(picture(0).contains("/m/b.png"))
        assertTrue(shownIn(1) is VideoView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // After another 2 seconds column 0 wraps back to its first file.
        assertTrue(picture(0).contains("/m/a.png"))

        // Only the end of the video moves column 1 on, to c.png.
        shadowOf(shownIn(1) as VideoView).onCompletionListener.onCompletion(null)
        assertTrue(picture(1).contains("/m/c.png"))
    }

    @Test
    fun showWithoutCellsSaysSo() {
        start()
        // An id with no stored layout leads to the empty message instead of cells.
        activity.navigateToFragment(ShowLayoutFragment.newInstance("missing"))
        idle()
        val message = activity.findViewById<ViewGroup>(R.id.layoutContainer).getChildAt(0) as TextView
        assertEquals("Нет медиафайлов для показа", message.text.toString())
    }

    @Test
    fun savedDataComesBackAfterRestart() {
        DataRepository.addTemplate(Template("t", "Шаблон 2x1x1", 2, listOf(1, 1)), context)
        DataRepository.addLayout(Layout("l", "t", "Витрина", listOf(Cell(0, 0), Cell(1, 0))), context)
        // A snapshot of everything the repository stored.
        val stored = prefs.all
        // A new start has empty lists in memory and finds what the last run stored.
        clearData()
        prefs.edit().apply { stored.forEach { (key, json) -> putString(key, json as String) } }.commit()
        start()
        assertEquals(listOf("Витрина"), texts(R.id.layoutName))
        click(views(R.id.layoutName).single())
        click(R.id.saveButton)
        // The show found the layout's template: one column each.
        assertEquals(2, (activity.findViewById<ViewGroup>(R.id.layoutContainer).getChildAt(0) as ViewGroup).childCount)
    }
}

/** The document provider's answer to the display-name query: one row. */
private class NameCursor(private val name: String) : BaseCursor() {
    /**
     * One row: moving to it always succeeds.
     */
    override fun moveToFirst() = true
    /**
     * The same name is returned for any column.
     */
    override fun getString(columnIndex: Int) = name
    /**
     * Nothing to release; this lets use {} close it.
     */
    override fun close() {}
}
