/*
 * Shows category names as a row of chips and highlights one of them. The selection lives in the
 * adapter as an index and a name. Tapping a chip stores both, sends the name to the callback and
 * rebinds every row. Colours and backgrounds are chosen per row from the stored index.
 */
package com.app.flowlauncher.wallpaper

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.R
import com.app.flowlauncher.databinding.WallCategoriesLayoutItemBinding

class WallCategoriesAdapter(var categories: List<String>, val clickListener:(String)->Unit): RecyclerView.Adapter<WallCategoriesAdapter.ViewHolder>(){


    /**
     * Inner, so that bind can read the adapter's categories and selection fields.
     */
    inner class ViewHolder(val binding: WallCategoriesLayoutItemBinding): RecyclerView.ViewHolder(binding.root){
        fun bind(position: Int){
            binding.categoryTv.text  = categories[position]
            // For example, if selectedItem is 2, row 2 gets the filled rectangle and dark text.
            // Every other row gets the outline and grey text.
            val drawable = if (selectedItem == position) R.drawable.rounded_rectangle_20 else R.drawable.rounded_outline_22
            val bgColor = if(selectedItem == position) "#E7E5E5" else "#00E0E0E0"  //transparent by default
            val textColor  = if(selectedItem == position) "#2E2F31" else "#6C6C6C"
            binding.categoryTv.setTextColor(Color.parseColor(textColor))
            binding.categoryTv.background = ContextCompat.getDrawable(binding.root.context,drawable)
            // The tint must come after setting the background, because each call loads a fresh
            // drawable. The safe call skips tinting if no drawable was loaded.
            binding.categoryTv.background?.setTint(Color.parseColor(bgColor))

            binding.root.setOnClickListener {
                selectedCategory = categories[position]
                selectedItem = position
                clickListener.invoke(selectedCategory)
                // The whole list is refreshed because the row that was highlighted before must
                // lose its style, and its position is not tracked separately.
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(WallCategoriesLayoutItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        // If categories is reassigned, the list only shows the change after a notify call.
        return categories.size
    }
}
