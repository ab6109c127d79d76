package com.dralaria.btlpult.fragments

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dralaria.btlpult.MainActivity
import com.dralaria.btlpult.R
import com.dralaria.btlpult.data.DataRepository
import com.dralaria.btlpult.data.Template
import java.util.UUID

/**
 * Builds a template from a column count (1–5) and a row count (1–5) for each column, shows a live
 * grid preview, and saves it.
 */
class CreateTemplateFragment : Fragment() {
    private lateinit var columnsSpinner: Spinner
    private lateinit var rowsContainer: LinearLayout
    private lateinit var templatePreview: GridLayout
    private lateinit var saveTemplateButton: Button
    
    private var columnsCount = 1
    /**
     * One entry per column, each the row count for that column; kept the same length as
     * columnsCount.
     */
    private val rowsCounts = mutableListOf<Int>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_create_template, container, false)
        
        columnsSpinner = view.findViewById(R.id.columnsSpinner)
        rowsContainer = view.findViewById(R.id.rowsContainer)
        templatePreview = view.findViewById(R.id.templatePreview)
        saveTemplateButton = view.findViewById(R.id.saveTemplateButton)
        
        setupColumnsSpinner()
        setupSaveButton()
        
        return view
    }

    private fun setupColumnsSpinner() {
        val columnsOptions = arrayOf("1", "2", "3", "4", "5")
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, columnsOptions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        columnsSpinner.adapter = adapter
        
        columnsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner positions 0–4 map to 1–5 columns. The spinner also reports its initial
                // selection, which builds the first row input and preview.
                columnsCount = position + 1
                updateRowsInputs()
                updatePreview()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun updateRowsInputs() {
        rowsContainer.removeAllViews()
        // Changing the column count drops all earlier row choices; every column restarts at 1 row.
        rowsCounts.clear()
        
        for (i in 0 until columnsCount) {
            val row = LinearLayout(requireContext())
            row.orientation = LinearLayout.HORIZONTAL
            row.setPadding(0, 8, 0, 8)
            
            val label = TextView(requireContext())
            label.text = "Столбец ${i + 1} строк:"
            label.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            
            val spinner = Spinner(requireContext())
            val rowOptions = arrayOf("1", "2", "3", "4", "5")
            val rowAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, rowOptions)
            rowAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = rowAdapter
            spinner.setSelection(0)
            
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (rowsCounts.size > i) {
                        // Positions 0–4 map to 1–5 rows for this column.
                        rowsCounts[i] = position + 1
                    } else {
                        rowsCounts.add(position + 1)
                    }
                    updatePreview()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            
            row.addView(label)
            row.addView(spinner)
            rowsContainer.addView(row)
            
            // Инициализируем значение по умолчанию
            if (rowsCounts.size <= i) {
                // Fills rowsCounts up front so the preview and save see one entry per column
                // before any row spinner reports.
                rowsCounts.add(1)
            }
        }
    }

    /**
     * Builds a grid with maxRows rows; each column splits those rows evenly among its own cells.
     */
    private fun updatePreview() {
        templatePreview.removeAllViews()
        templatePreview.columnCount = columnsCount
        
        // Рассчитываем максимальное количество строк
        val maxRows = rowsCounts.maxOrNull() ?: 1
        // The grid gets the least row count that every column's row count divides. Example:
        // rowsCounts [2, 4] gives 4 grid rows. Column 0 gets cells spanning 2 rows each, starting
        // at rows 0 and 2. Column 1 gets four 1-row cells; [2, 3] gives 6 grid rows.
        val gridRows = generateSequence(maxRows) { it + maxRows }.first { rows -> rowsCounts.all { rows % it == 0 } }
        templatePreview.rowCount = gridRows
        
        // Создаем ячейки:
        // - Ширина ячейки = ширине столбца (columnSpec с весом 1f)
        // - Высота ячейки = высоте строки (rowSpec с весом 1f)
        // - Каждая строка в столбце имеет одинаковую высоту = общая высота / количество строк в столбце
        
        val cellBackground = createCellBackground()
        
        for (columnIndex in 0 until columnsCount) {
            // Falls back to 1 row if rowsCounts is shorter than columnsCount.
            val rowsInColumn = if (columnIndex < rowsCounts.size) rowsCounts[columnIndex] else 1
            
            for (rowInColumn in 0 until rowsInColumn) {
                val cell = View(requireContext())
                // Every cell shares this one drawable instance.
                cell.background = cellBackground
                
                val params = GridLayout.LayoutParams()
                // Zero size plus the 1f weights lets the grid stretch cells to fill equal shares.
                params.width = 0
                params.height = 0
                
                // Для ширины: столбец занимает вес 1f из общих columnsCount весов
                params.columnSpec = GridLayout.spec(columnIndex, 1f)
                
                // Для высоты: каждая строка в столбце занимает равную долю
                // Если в столбце rowsInColumn строк, то каждая строка охватывает gridRows / rowsInColumn строк сетки
                val rowSpan = if (rowsInColumn > 0) gridRows / rowsInColumn else 1
                // gridRows divides exactly, so rowSpan * rowsInColumn is gridRows; a weight equal to the
                // span gives every column the same total weight, so each column fills the height.
                val rowStart = if (rowsInColumn > 0) (gridRows / rowsInColumn) * rowInColumn else rowInColumn
                params.rowSpec = GridLayout.spec(rowStart, rowSpan, rowSpan.toFloat())
                
                val margin = dpToPx(2, cell.context)
                params.setMargins(margin, margin, margin, margin)
                
                cell.layoutParams = params
                templatePreview.addView(cell)
            }
        }
        
        // Устанавливаем размер превью на основе максимального количества строк
        val previewParams = templatePreview.layoutParams
        // Raw pixels, not dp, so the physical height varies with screen density. Example: 3 rows
        // give 300 px.
        previewParams.height = maxRows * 100 // 100px на строку
        templatePreview.layoutParams = previewParams
    }

    private fun createCellBackground(): Drawable {
        val drawable = android.graphics.drawable.GradientDrawable()
        drawable.shape = android.graphics.drawable.GradientDrawable.RECTANGLE
        drawable.setColor(Color.LTGRAY)
        drawable.setStroke(dpToPx(2, requireContext()), Color.DKGRAY)
        drawable.cornerRadius = dpToPx(4, requireContext()).toFloat()
        return drawable
    }

    private fun dpToPx(dp: Int, context: android.content.Context): Int {
        // Truncates toward zero. Example: 2 dp at density 2.75 gives 5.5, stored as 5 px.
        return (dp * context.resources.displayMetrics.density).toInt()
    }


    private fun setupSaveButton() {
        saveTemplateButton.setOnClickListener {
            // A fresh random id, so saving the same layout twice creates two templates.
            val templateId = UUID.randomUUID().toString()
            // Column count, then each column's row count. Example: 3 columns with [2, 1, 3] end in
            // "3x2x1x3".
            val templateName = "Шаблон ${columnsCount}x${rowsCounts.joinToString("x")}"
            
            val template = Template(
                templateId,
                templateName,
                columnsCount,
                rowsCounts.toList()
            )
            
            DataRepository.addTemplate(template, requireContext())
            
            // Переходим к списку шаблонов
            (activity as? MainActivity)?.navigateToFragment(TemplatesFragment())
        }
    }

}
