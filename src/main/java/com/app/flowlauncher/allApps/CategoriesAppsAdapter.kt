package com.app.flowlauncher.allApps

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.databinding.CategoryItemBinding

/**
 * The category chips of the drawer; the chip at selectedItem is filled.
 */
class CategoriesAppsAdapter(
    private val categories: MutableList<AppCategoryModel>,
    private val clickListener: (AppCategoryModel) -> Unit
) : RecyclerView.Adapter<CategoriesAppsAdapter.ViewHolder>() {

    inner class ViewHolder(val binding: CategoryItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(position: Int) {
            val selected = selectedItem == position
            binding.root.text = categories[position].name
            // Light chip for the selected one, dark translucent otherwise: readable on any wallpaper.
            binding.root.setTextColor(Color.parseColor(if (selected) "#2E2F31" else "#E7E5E5"))
            binding.root.setBackgroundColor(Color.parseColor(if (selected) "#E7E5E5" else "#B32E2F31"))
            binding.root.setOnClickListener {
                clickListener(categories[position])
                // Rebinds every chip so the mark follows selectedItem.
                notifyDataSetChanged()
            }
        }
    }

    fun setData(newList: List<AppCategoryModel>) {
        categories.clear()
        categories.addAll(newList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(CategoryItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int = categories.size
}
