/*
 * Shows a list of Layout items in a RecyclerView, one row per item with its name, and reports taps
 * through the onItemClick callback given at construction. The list is held by reference and
 * replaced whole by updateData, which then redraws every row.
 */
package com.dralaria.btlpult.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dralaria.btlpult.R
import com.dralaria.btlpult.data.Layout

class LayoutsAdapter(
    private var layouts: List<Layout>,
    private val onItemClick: (Layout) -> Unit
) : RecyclerView.Adapter<LayoutsAdapter.LayoutViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayoutViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_layout, parent, false)
        return LayoutViewHolder(view)
    }

    override fun onBindViewHolder(holder: LayoutViewHolder, position: Int) {
        holder.bind(layouts[position])
    }

    override fun getItemCount(): Int = layouts.size

    fun updateData(newLayouts: List<Layout>) {
        layouts = newLayouts
        notifyDataSetChanged()
    }

    inner class LayoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutName: TextView = itemView.findViewById(R.id.layoutName)

        /**
         * A new click listener is set on each bind, so a recycled holder reports the layout it
         * shows now, not one it showed before.
         */
        fun bind(layout: Layout) {
            layoutName.text = layout.name
            itemView.setOnClickListener {
                onItemClick(layout)
            }
        }
    }
}
