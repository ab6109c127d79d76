/*
 * Keeps process-wide lists of templates and layouts in memory and mirrors each list to
 * SharedPreferences as one Gson JSON string under its own key. Every add, update or delete changes
 * the in-memory list first and then rewrites the whole stored list for that kind. The lists start
 * empty, so reads show only what was added in this process or pulled in by a refresh or load call.
 */
package com.dralaria.btlpult.data

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object DataRepository {
    private val templates = mutableListOf<Template>()
    private val layouts = mutableListOf<Layout>()

    private const val PREFS_NAME = "app_prefs"
    private const val KEY_TEMPLATES = "saved_templates"
    private const val KEY_LAYOUTS = "saved_layouts"

    /**
     * Replaces the in-memory layouts with the stored ones; if nothing has been saved yet, the
     * current list is kept.
     */
    fun refreshLayouts(context: Context) {
        loadLayoutsFromPrefs(context)
    }

    fun refreshTemplates(context: Context) {
        loadTemplatesFromPrefs(context)
    }

    /**
     * Upsert by id: a layout with a matching id is replaced at its current position, otherwise the
     * new one is appended; all layouts are then saved.
     */
    fun updateLayoutWithCells(updatedLayout: Layout, context: Context) {
        val index = layouts.indexOfFirst { it.id == updatedLayout.id }

        if (index != -1) {
            layouts[index] = updatedLayout
        } else {
            layouts.add(updatedLayout)
        }

        saveLayoutsToPrefs(context)
    }


    /**
     * Same upsert-then-save as updateLayoutWithCells.
     */
    fun updateLayout(updatedLayout: Layout, context: Context) {
        val index = layouts.indexOfFirst { it.id == updatedLayout.id }

        if (index != -1) {
            layouts[index] = updatedLayout
        } else {
            layouts.add(updatedLayout)
        }

        saveLayoutsToPrefs(context)
    }


    //сохранение
    fun saveTemplatesToPrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The full list is serialized on each save and overwrites the previous string, so
        // deletions are persisted too.
        val json = Gson().toJson(templates)
        prefs.edit { putString(KEY_TEMPLATES, json) }
    }

    //загрузка
    fun loadTemplatesFromPrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_TEMPLATES, null)
        if (json != null) {
            // The TypeToken carries the generic element type that erasure would drop, so Gson
            // builds Template objects instead of maps; a null parse result leaves the list empty.
            val loadedTemplates: List<Template>? = Gson().fromJson(
                json,
                object : TypeToken<List<Template>>() {}.type
            )
            templates.clear()
            templates.addAll(loadedTemplates ?: emptyList())
        }
    }

    //сохранение
    fun saveLayoutsToPrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = Gson().toJson(layouts)
        prefs.edit { putString(KEY_LAYOUTS, json) }
    }

    //загрузка
    fun loadLayoutsFromPrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_LAYOUTS, null)
        if (json != null) {
            val loadedLayouts: List<Layout>? = Gson().fromJson(
                json,
                object : TypeToken<List<Layout>>() {}.type
            )
            layouts.clear()
            layouts.addAll(loadedLayouts ?: emptyList())
        }
    }

    //шаблоны
    fun getAllTemplates(): List<Template> = templates.toList()

    /**
     * Returns the first template with that id, or null when none matches.
     */
    fun getTemplateById(id: String): Template? =
        templates.find { it.id == id }

    fun addTemplate(template: Template, context: Context) {
        // There is no id check, so adding a second template with the same id appends it, and
        // getTemplateById keeps returning the first one.
        templates.add(template)
        saveTemplatesToPrefs(context)
    }

    //раскладки
    fun getAllLayouts(): List<Layout> = layouts.toList()

    fun getLayoutById(id: String): Layout? =
        layouts.find { it.id == id }

    fun addLayout(layout: Layout, context: Context) {
        layouts.add(layout)
        saveLayoutsToPrefs(context)
    }

    //удаление
    fun deleteLayout(layoutId: String, context: Context) {
        // Removes every layout with that id; an unknown id leaves the list unchanged, but storage
        // is still rewritten.
        layouts.removeAll { it.id == layoutId }
        saveLayoutsToPrefs(context)
    }
    fun deleteTemplate(templateId: String, context: Context) {
        templates.removeAll { it.id == templateId }
        saveTemplatesToPrefs(context)
    }
}
