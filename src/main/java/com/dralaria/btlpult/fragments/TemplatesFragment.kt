/*
 * Shows the saved templates in a two-column grid and lets the user open, create or delete them.
 * Each load first refreshes DataRepository from storage, then pushes the resulting list into a
 * single adapter that lives as long as the fragment. Tapping a template opens LayoutsFragment for
 * its id, and a long press asks for confirmation before deleting it.
 */
package com.dralaria.btlpult.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dralaria.btlpult.MainActivity
import com.dralaria.btlpult.R
import com.dralaria.btlpult.data.DataRepository
import com.dralaria.btlpult.data.Template

class TemplatesFragment : Fragment() {

    private lateinit var templatesRecyclerView: RecyclerView
    /**
     * Built once with an empty list and filled later by loadTemplates. If the host is not
     * MainActivity, the safe cast makes navigation do nothing.
     */
    private val templatesAdapter = TemplatesAdapter(
        templates = emptyList(),
        onItemClick = { template ->
            (activity as? MainActivity)?.navigateToFragment(
                LayoutsFragment.newInstance(template.id)
            )
        },
        onItemLongClick = { template ->
            showDeleteConfirmationDialog(template)
        }
    )

    /**
     * Reloading here picks up any changes made while another fragment was on screen.
     */
    override fun onResume() {
        super.onResume()
        // Перезагружаем данные при каждом возобновлении
        loadTemplates()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_templates, container, false)
        templatesRecyclerView = view.findViewById(R.id.templatesRecyclerView)
        val createNewTemplateButton = view.findViewById<View>(R.id.createNewTemplateButton)

        // Must run after templatesRecyclerView is assigned, because reading a lateinit property
        // before that throws.
        setupRecyclerView()
        loadTemplates()

        createNewTemplateButton.setOnClickListener {
            (activity as? MainActivity)?.navigateToFragment(CreateTemplateFragment())
        }

        return view
    }

    private fun setupRecyclerView() {
        templatesRecyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        templatesRecyclerView.adapter = templatesAdapter
    }

    private fun loadTemplates() {
        // Принудительно обновляем данные из хранилища перед показом
        val context = requireContext()
        // Refreshing before getAllTemplates makes the list match what is in storage, not a stale
        // in-memory copy.
        DataRepository.refreshTemplates(context)

        val templates = DataRepository.getAllTemplates()
        templatesAdapter.updateData(templates)
    }

    private fun showDeleteConfirmationDialog(template: Template) {
        AlertDialog.Builder(requireContext())
            .setTitle("Удаление шаблона")
            .setMessage("Вы уверены, что хотите удалить шаблон \"${template.name}\"?")
            .setPositiveButton("Удалить") { dialog, _ ->
                deleteTemplate(template)
                dialog.dismiss()
            }
            .setNegativeButton("Отмена") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    private fun deleteTemplate(template: Template) {
        val context = requireContext()
        DataRepository.deleteTemplate(template.id, context)
        // Reloading after the delete drops the removed template from the grid.
        loadTemplates()
    }
}
