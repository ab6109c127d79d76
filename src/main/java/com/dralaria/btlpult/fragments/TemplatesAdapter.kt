/*
 * Lists templates by name in a RecyclerView, and each row passes its Template to the click or
 * long-click callback given at construction. updateData swaps in a new list and redraws every row.
 */
package com.dralaria.btlpult.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dralaria.btlpult.R
import com.dralaria.btlpult.data.Template

class TemplatesAdapter(
    private var templates: List<Template>,
    private val onItemClick: (Template) -> Unit,
    private val onItemLongClick: (Template) -> Unit
) : RecyclerView.Adapter<TemplatesAdapter.TemplateViewHolder>() {

    inner class TemplateViewHolder(
        itemView: View,
        private val onItemClick: (Template) -> Unit,
        private val onItemLongClick: (Template) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val templateName: TextView = itemView.findViewById(R.id.templateName)

        fun bind(template: Template) {
            templateName.text = template.name

            // Listeners are set again on every bind, so a recycled row always reports the template
            // it shows now.
            itemView.setOnClickListener { onItemClick(template) }

            itemView.setOnLongClickListener {
                onItemLongClick(template)
                // Returning true marks the long press as handled, so no plain click follows it.
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_template, parent, false)
        return TemplateViewHolder(view, onItemClick, onItemLongClick)
    }

    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        holder.bind(templates[position])
    }

    override fun getItemCount(): Int = templates.size

    fun updateData(newTemplates: List<Template>) {
        templates = newTemplates
        // Replaces only the list reference; notifyDataSetChanged then rebinds all visible rows
        // without item animations.
        notifyDataSetChanged()
    }
}
