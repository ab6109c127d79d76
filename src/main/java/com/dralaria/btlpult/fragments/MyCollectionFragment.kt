/*
 * Shows saved layouts in a two-column grid, opens the layout editor when one is tapped, and opens
 * the template list to start a new one. Layouts are reloaded from DataRepository when the view is
 * created and again on every resume, so changes made on other screens appear once the user comes
 * back.
 */
package com.dralaria.btlpult.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dralaria.btlpult.MainActivity
import com.dralaria.btlpult.R
import com.dralaria.btlpult.data.DataRepository

class MyCollectionFragment : Fragment() {
    private lateinit var layoutsRecyclerView: RecyclerView
    /**
     * Built with an empty list when the fragment is constructed, before any view exists;
     * loadLayouts fills it later.
     */
    private val layoutsAdapter = LayoutsAdapter(emptyList()) { layout ->
        // Переход к редактированию раскладки
        (activity as? MainActivity)?.navigateToFragment(LayoutsFragment.newInstanceForEdit(layout.id))
    }
    
    override fun onResume() {
        super.onResume()
        // Обновляем раскладки при возврате на экран
        loadLayouts()
    }
    

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_my_collection, container, false)
        
        layoutsRecyclerView = view.findViewById(R.id.layoutsRecyclerView)
        val createNewLayoutButton: View = view.findViewById(R.id.createNewLayoutButton)
        
        setupRecyclerView()
        loadLayouts()

            createNewLayoutButton.setOnClickListener {
                // Переходим на выбор шаблона
                (activity as? MainActivity)?.navigateToFragment(TemplatesFragment())
            }

        return view
    }

    private fun setupRecyclerView() {
        layoutsRecyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        layoutsRecyclerView.adapter = layoutsAdapter
    }

    /**
     * Calls refreshLayouts before reading getAllLayouts, then hands the whole list to the adapter,
     * which redraws every row.
     */
    private fun loadLayouts() {
        // Загружаем актуальные данные
        DataRepository.refreshLayouts(requireContext())
        val layouts = DataRepository.getAllLayouts()
        layoutsAdapter.updateData(layouts)
    }

}
