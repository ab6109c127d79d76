/*
 * Shows a saved layout as a grid of cells, each cycling through its own list of images and videos.
 * onViewCreated looks up the layout by the id passed through newInstance, falling back to a test
 * layout if none is found. It then sets every cell's media index to 0, builds the grid from the
 * template's column count and starts the slideshow. Images advance on a repeating main-thread
 * timer, while videos advance when they finish playing. Both paths go through
 * moveToNextMediaInCell, which moves the index forward and redraws one cell, using the shared maps
 * keyed by (column, row).
 */
package com.dralaria.btlpult.fragments

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.dralaria.btlpult.R
import com.dralaria.btlpult.data.Cell
import com.dralaria.btlpult.data.DataRepository
import com.dralaria.btlpult.data.Layout
import java.io.File

class ShowLayoutFragment : Fragment() {
    private lateinit var mediaContainer: LinearLayout
    private var itemLayoutData: Layout? = null
    private lateinit var handler: Handler

    /**
     * Current position in each cell's mediaFiles, keyed by (column, row); a missing key is read as
     * 0.
     */
    private val cellMediaIndices = mutableMapOf<Pair<Int, Int>, Int>()
    /**
     * VideoViews now playing, keyed the same way; the timer skips any cell present here, so the
     * image interval does not cut a video short.
     */
    private val activeVideoViews = mutableMapOf<Pair<Int, Int>, VideoView>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_show_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mediaContainer = view.findViewById(R.id.layoutContainer)
        handler = Handler(Looper.getMainLooper())

        // Получаем ID макета из аргументов
        val layoutId = arguments?.getString(ARG_LAYOUT_ID) ?: ""

        // Ищем макет в репозитории
        itemLayoutData = DataRepository.getLayoutById(layoutId)

        // Если не нашли, создаем новый тестовый
        if (itemLayoutData == null) {
            itemLayoutData = Layout(
                id = layoutId,
                templateId = "test",
                name = "Test Layout"
            )
        }

        // Инициализация индексов
        itemLayoutData!!.cells.forEach { cell ->
            cellMediaIndices[Pair(cell.column, cell.row)] = 0
        }

        // The grid must exist first, because showMediaInCell finds cells by walking the view tree
        // that setupGridLayout builds.
        setupGridLayout()
        startSlideshow()
    }

    private fun setupGridLayout() {
        mediaContainer.removeAllViews()

        // With an unknown template the container stays empty, and every later showMediaInCell call
        // returns early because childCount is 0.
        val template = DataRepository.getTemplateById(itemLayoutData!!.templateId)
        if (template == null) return

        val rootRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            // Each column gets weight 1 out of a weightSum equal to the column count, so all
            // columns share the width equally.
            weightSum = template.columns.toFloat()
        }

        val columnRows = mutableMapOf<Int, Int>()
        // Columns come from the template, not from the cells, so a cell whose column is
        // template.columns or higher gets no view and is never drawn.
        val uniqueColumns = (0 until template.columns).toList()

        uniqueColumns.forEach { column ->
            val columnCells = itemLayoutData!!.cells.filter { it.column == column }
            // Rows are counted as the highest row index plus one, not as the number of cells. For
            // example, cells at rows 0 and 2 give 3 equal-height rows, and row 1 stays an empty
            // container. A column with no cells still gets one row.
            val maxRow = columnCells.maxOfOrNull { it.row } ?: 0
            columnRows[column] = maxRow + 1
        }

        uniqueColumns.forEach { column ->
            val columnRowsCount = columnRows[column] ?: 1

            val columnLayout = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1f
                )
                weightSum = columnRowsCount.toFloat()
            }

            for (row in 0 until columnRowsCount) {
                val cellContainer = FrameLayout(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    )
                    // The tag records the position, but showMediaInCell finds cells by child
                    // index, not by this tag.
                    tag = Pair(column, row)
                    setBackgroundColor(0xFF333333.toInt())
                }

                columnLayout.addView(cellContainer)
            }

            rootRow.addView(columnLayout)
        }

        mediaContainer.addView(rootRow)
    }

    private fun startSlideshow() {
        // The message is added to mediaContainer after the grid that was already built, and no
        // timer is started.
        if (itemLayoutData!!.cells.isEmpty()) {
            showEmptyMessage()
            return
        }

        showAllMedia()
        startPhotoTimer()
    }

    private fun showAllMedia() {
        // Every cell is cleared and greyed first, so cells with no media, or with an index past
        // the end of their list, stay blank.
        for (i in 0 until mediaContainer.childCount) {
            val rootRow = mediaContainer.getChildAt(i) as LinearLayout
            for (j in 0 until rootRow.childCount) {
                val columnLayout = rootRow.getChildAt(j) as LinearLayout
                for (k in 0 until columnLayout.childCount) {
                    val cellContainer = columnLayout.getChildAt(k) as FrameLayout
                    cellContainer.removeAllViews()
                    cellContainer.setBackgroundColor(0xFF666666.toInt())
                }
            }
        }

        // All videos are stopped and forgotten before redrawing, so a detached VideoView does not
        // keep playing.
        activeVideoViews.values.forEach { it.stopPlayback() }
        activeVideoViews.clear()

        itemLayoutData!!.cells.forEach { cell ->
            val currentIndex = cellMediaIndices[Pair(cell.column, cell.row)] ?: 0
            if (cell.mediaFiles.isNotEmpty() && currentIndex < cell.mediaFiles.size) {
                val mediaPath = cell.mediaFiles[currentIndex]
                showMediaInCell(cell.column, cell.row, mediaPath)
            }
        }
    }

    private fun showMediaInCell(column: Int, row: Int, mediaPath: String) {
        // The lookup goes rootRow, then column, then row by child index, and returns at any
        // missing level, leaving the cell unchanged.
        if (mediaContainer.childCount == 0) return

        val rootRow = mediaContainer.getChildAt(0) as LinearLayout
        if (column >= rootRow.childCount) return

        val columnLayout = rootRow.getChildAt(column) as LinearLayout
        if (row >= columnLayout.childCount) return

        val cellContainer = columnLayout.getChildAt(row) as FrameLayout
        cellContainer.removeAllViews()
        cellContainer.setBackgroundColor(0xFF333333.toInt())

        // The choice rests only on isVideoFile's extension check, so any other path, including
        // unknown types, is treated as an image.
        when {
            isVideoFile(mediaPath) -> showVideoInCell(cellContainer, column, row, mediaPath)
            else -> showImageInCell(cellContainer, mediaPath)
        }
    }

    private fun showImageInCell(cellContainer: FrameLayout, imagePath: String) {
        try {
            val imageView = ImageView(requireContext()).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }

            cellContainer.addView(imageView)

            // A path starting with "/" becomes a file URI; anything else is parsed as a URI
            // string, such as a content or http URI.
            val uri = if (imagePath.startsWith("/")) {
                Uri.fromFile(File(imagePath))
            } else {
                Uri.parse(imagePath)
            }

            // Glide loads asynchronously, so this catch covers only creating the view and building
            // the URI, not a failed load.
            Glide.with(requireContext())
                .load(uri)
                .into(imageView)

        } catch (e: Exception) {
            e.printStackTrace()
            cellContainer.setBackgroundColor(Color.RED)
        }
    }

    private fun showVideoInCell(cellContainer: FrameLayout, column: Int, row: Int, videoPath: String) {
        try {
            val videoView = VideoView(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }

            cellContainer.addView(videoView)

            val uri = if (videoPath.startsWith("/")) {
                Uri.fromFile(File(videoPath))
            } else {
                Uri.parse(videoPath)
            }

            videoView.setVideoURI(uri)
            videoView.start()

            // Registering the video lets the timer leave this cell alone and lets playback be
            // stopped on the next switch or when the view is destroyed.
            activeVideoViews[Pair(column, row)] = videoView

            // When the video ends, the cell advances on its own, apart from the timer.
            videoView.setOnCompletionListener {
                moveToNextMediaInCell(column, row)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            cellContainer.setBackgroundColor(Color.RED)
        }
    }

    private fun startPhotoTimer() {
        // The runnable posts itself again after each pass, forming a loop that runs until
        // onDestroyView removes callbacks; a slideDuration of 5 gives a 5000 ms interval.
        val timerRunnable = object : Runnable {
            override fun run() {
                itemLayoutData!!.cells.forEach { cell ->
                    val currentIndex = cellMediaIndices[Pair(cell.column, cell.row)] ?: 0
                    if (cell.mediaFiles.isNotEmpty() && currentIndex < cell.mediaFiles.size) {
                        val mediaPath = cell.mediaFiles[currentIndex]
                        // Only cells whose current item is an image advance here; a cell showing a
                        // video waits for its completion listener.
                        if (!isVideoFile(mediaPath) && !activeVideoViews.containsKey(Pair(cell.column, cell.row))) {
                            moveToNextMediaInCell(cell.column, cell.row)
                        }
                    }
                }
                // The delay is read again on every pass rather than being fixed when the timer
                // starts.
                handler.postDelayed(this, itemLayoutData!!.slideDuration * 1000L)
            }
        }
        handler.postDelayed(timerRunnable, itemLayoutData!!.slideDuration * 1000L)
    }

    private fun moveToNextMediaInCell(column: Int, row: Int) {
        val cellKey = Pair(column, row)
        val cell = itemLayoutData!!.cells.find { it.column == column && it.row == row }

        if (cell != null) {
            val currentIndex = cellMediaIndices[cellKey] ?: 0
            // The index wraps to 0 after the last item: with 3 files, index 2 becomes 0. A cell
            // with one file maps back to 0 and redraws the same item.
            val nextIndex = (currentIndex + 1) % cell.mediaFiles.size
            cellMediaIndices[cellKey] = nextIndex

            // Any video in this cell is stopped and unregistered before the next item is drawn.
            activeVideoViews[cellKey]?.stopPlayback()
            activeVideoViews.remove(cellKey)

            if (cell.mediaFiles.isNotEmpty()) {
                val nextMediaPath = cell.mediaFiles[nextIndex]
                showMediaInCell(column, row, nextMediaPath)
            }
        }
    }

    private fun showEmptyMessage() {
        val emptyView = TextView(requireContext()).apply {
            // Reads "No media files to show".
            text = "Нет медиафайлов для показа"
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = android.view.Gravity.CENTER
        }
        mediaContainer.addView(emptyView)
    }

    private fun isVideoFile(path: String): Boolean {
        return path.endsWith(".mp4") || path.endsWith(".avi") ||
                path.endsWith(".mkv") || path.endsWith(".mov")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Passing null removes every pending timer run, so the slideshow loop stops along with the
        // view.
        handler.removeCallbacksAndMessages(null)
        activeVideoViews.values.forEach { it.stopPlayback() }
        activeVideoViews.clear()
    }

    companion object {
        private const val ARG_LAYOUT_ID = "layout_id"

        /**
         * The layout id goes into arguments, so the fragment can read it again after the system
         * recreates it.
         */
        fun newInstance(layoutId: String) = ShowLayoutFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_LAYOUT_ID, layoutId)
            }
        }
    }
}
