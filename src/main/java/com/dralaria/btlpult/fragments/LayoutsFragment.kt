/*
 * Builds a new layout from a template or edits a stored one, keeping the working copy in `layout`;
 * each edit replaces it with a changed copy. onCreate chooses the layout: first from saved state,
 * then from DataRepository by id, and otherwise as a fresh one built from the template.
 * onCreateView builds the form and the cell grid. A tap on a cell stores its index in pickingCell
 * and opens the document picker, whose result copies the files into app storage and redraws the
 * cells. Save writes the layout to DataRepository and opens the show screen. `layout` and
 * pickingCell are both saved with the instance state, so a picker result that returns after a
 * recreation still reaches the right cell.
 */
package com.dralaria.btlpult.fragments

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.dralaria.btlpult.MainActivity
import com.dralaria.btlpult.R
import com.dralaria.btlpult.data.Cell
import com.dralaria.btlpult.data.DataRepository
import com.dralaria.btlpult.data.Layout
import java.io.File
import java.util.UUID

/**
 * Makes a layout from a template, or edits a saved one: its name, its slide duration and the media
 * files of each template cell.
 */
class LayoutsFragment : Fragment() {
    /**
     * The working copy; nothing reaches DataRepository until Save, and the copy survives
     * recreation through onSaveInstanceState.
     */
    private lateinit var layout: Layout
    /**
     * Created in onCreateView; showCells adds every column to it, so it must exist before the
     * first call.
     */
    private lateinit var cellsRow: LinearLayout
    /**
     * Index in layout.cells of the cell whose files the picker is choosing.
     */
    private var pickingCell = 0

    /**
     * Registered as a field initializer, which the Activity Result API requires to happen before
     * the fragment is created. The picked files replace the cell's list rather than being added to
     * it; for example, picking a.png and b.mp4 for cell 0 gives it the paths filesDir/a.png and
     * filesDir/b.mp4.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        // A cancelled picker gives no files and keeps the cell as it was.
        if (uris.isNotEmpty()) {
            // The cell list is read-only, so one entry is replaced in a mutable copy, and the copy
            // goes into a new layout.
            val cells = layout.cells.toMutableList()
            cells[pickingCell] = cells[pickingCell].copy(mediaFiles = uris.map { copyToFiles(it) })
            layout = layout.copy(cells = cells)
            showCells()
        }
    }

    /**
     * Edit mode depends only on which argument the factory set, not on whether the stored layout
     * was found.
     */
    private val isEdit get() = arguments?.containsKey(ARG_LAYOUT_ID) == true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads storage first, so a layout opened right after a start still finds its template.
        DataRepository.refreshTemplates(requireContext())
        DataRepository.refreshLayouts(requireContext())

        // Restored so that a picker result arriving after recreation is written to the cell that
        // was tapped.
        pickingCell = savedInstanceState?.getInt(KEY_PICKING_CELL) ?: 0
        // Saved state comes first so that unsaved picks survive rotation; the repository lookup
        // and the new template layout are used only on a first creation.
        layout = savedInstanceState?.getParcelable(KEY_LAYOUT)
            ?: arguments?.getString(ARG_LAYOUT_ID)?.let { DataRepository.getLayoutById(it) }
            ?: newLayout(requireArguments().getString(ARG_TEMPLATE_ID)!!)
    }

    /**
     * One empty cell per template cell: column c has rows[c] cells.
     */
    private fun newLayout(templateId: String): Layout {
        // Example: 2 columns with rows [1, 2] give Cell(0,0), Cell(1,0), Cell(1,1), ordered by
        // column and then by row, with a random id and an empty name.
        val template = DataRepository.getTemplateById(templateId)!!
        val cells = (0 until template.columns).flatMap { column ->
            (0 until template.rows[column]).map { row -> Cell(column, row) }
        }
        return Layout(UUID.randomUUID().toString(), templateId, "", cells)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Cast to LinearLayout because the cell row is appended as its last child.
        val view = inflater.inflate(R.layout.fragment_layouts, container, false) as LinearLayout
        val nameEdit = view.findViewById<EditText>(R.id.name)
        val durationSeekBar = view.findViewById<SeekBar>(R.id.durationSeekBar)
        val durationText = view.findViewById<TextView>(R.id.durationText)
        val deleteButton = view.findViewById<View>(R.id.deleteButton)

        // The cells fill the rest of the screen below the buttons.
        cellsRow = LinearLayout(requireContext())
        // A height of 0 with weight 1 gives the row all the height the form above it leaves free.
        view.addView(cellsRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        showCells()

        // The label follows every progress change, whether it comes from a drag or from code.
        val showDuration = { seconds: Int -> durationText.text = "Длительность слайда: $seconds с" }
        nameEdit.setText(layout.name)
        durationSeekBar.progress = layout.slideDuration
        // Called directly because the listener is attached only after the progress is set.
        showDuration(layout.slideDuration)
        durationSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                showDuration(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        view.findViewById<View>(R.id.saveButton).setOnClickListener {
            // Name and duration live only in their views until now; this copy folds them in before
            // the layout is stored.
            layout = layout.copy(name = nameEdit.text.toString(), slideDuration = durationSeekBar.progress)
            if (isEdit) {
                // For a stored layout, the entry with the same id is replaced; a new layout is
                // appended.
                DataRepository.updateLayoutWithCells(layout, requireContext())
            } else {
                DataRepository.addLayout(layout, requireContext())
            }
            (activity as? MainActivity)?.navigateToFragment(ShowLayoutFragment.newInstance(layout.id))
        }
        view.findViewById<View>(R.id.cancelButton).setOnClickListener {
            // Unsaved edits are dropped simply by leaving the screen.
            parentFragmentManager.popBackStack()
        }
        deleteButton.visibility = if (isEdit) View.VISIBLE else View.GONE
        deleteButton.setOnClickListener {
            // Every stored entry with this id is removed, and the screen closes.
            DataRepository.deleteLayout(layout.id, requireContext())
            parentFragmentManager.popBackStack()
        }

        return view
    }

    /**
     * One column per template column, its cells sharing the height equally; a tap on a cell picks
     * its pictures and videos.
     */
    private fun showCells() {
        // Rebuilt from scratch on each call, so no view keeps a stale cell.
        cellsRow.removeAllViews()
        // groupBy keeps the order in which columns first appear and the order of cells within each
        // column; every column gets weight 1 and so an equal width.
        layout.cells.groupBy { it.column }.values.forEach { columnCells ->
            val columnLayout = LinearLayout(requireContext())
            columnLayout.orientation = LinearLayout.VERTICAL
            columnCells.forEach { cell ->
                val cellView = layoutInflater.inflate(R.layout.item_cell, columnLayout, false)
                cellView.findViewById<TextView>(R.id.cellText).text =
                    "Столбец ${cell.column + 1}, строка ${cell.row + 1}"
                cellView.findViewById<TextView>(R.id.mediaCount).text = "Файлов: ${cell.mediaFiles.size}"
                // Only the first file is shown as a preview; Glide loads it from its path.
                cell.mediaFiles.firstOrNull()?.let {
                    Glide.with(this).load(File(it)).into(cellView.findViewById<ImageView>(R.id.cellPreview))
                }
                cellView.setOnClickListener {
                    // indexOf returns the position of the first cell equal to this one in the
                    // current list.
                    pickingCell = layout.cells.indexOf(cell)
                    pickMedia.launch(arrayOf("image/*", "video/*"))
                }
                columnLayout.addView(cellView)
            }
            cellsRow.addView(columnLayout, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
    }

    /**
     * Copies a picked file into the app's files folder under its display name and returns its
     * absolute path, which ShowLayoutFragment opens as a file.
     */
    private fun copyToFiles(uri: Uri): String {
        val resolver = requireContext().contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)!!.use {
            it.moveToFirst()
            it.getString(0)
        }
        // The name comes from the provider; an existing file with that name in filesDir is
        // replaced.
        val file = File(requireContext().filesDir, name)
        // Both streams are closed by use, even when the copy fails.
        resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.absolutePath
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // `layout` goes in as a Parcelable, which is how the picked files survive recreation.
        outState.putParcelable(KEY_LAYOUT, layout)
        outState.putInt(KEY_PICKING_CELL, pickingCell)
    }

    companion object {
        private const val ARG_TEMPLATE_ID = "template_id"
        private const val ARG_LAYOUT_ID = "layout_id"
        private const val KEY_LAYOUT = "layout"
        private const val KEY_PICKING_CELL = "picking_cell"

        /**
         * Only the template id is set, so isEdit is false and onCreate builds a new layout.
         */
        fun newInstance(templateId: String) = LayoutsFragment().apply {
            arguments = Bundle().apply { putString(ARG_TEMPLATE_ID, templateId) }
        }

        /**
         * Only the layout id is set, which turns on edit mode and shows Delete.
         */
        fun newInstanceForEdit(layoutId: String) = LayoutsFragment().apply {
            arguments = Bundle().apply { putString(ARG_LAYOUT_ID, layoutId) }
        }
    }
}
