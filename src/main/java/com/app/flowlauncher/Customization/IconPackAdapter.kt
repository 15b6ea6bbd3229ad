/*
 * Positions 0 until list.size show packs, and position list.size is the extra get-more row, so
 * getItemCount is list.size + 1. Tapping a pack only passes its package name to onSelect. The
 * check moves only after the caller updates selected through setSelectedPackPackageName and
 * notifies the adapter.
 */
package com.app.flowlauncher.Customization

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.databinding.IconPackItemBinding

/**
 * Rows of icon packs with the selected one checked, then a last row "Get more icon packs".
 */
class IconPackAdapter(
    var list: List<IconPackModel>, var selected: String,
    val onSelect: (String) -> Unit, val onGetMore: () -> Unit
) : RecyclerView.Adapter<IconPackAdapter.ViewHolder>() {

    fun setSelectedPackPackageName(packageName: String) {
        selected = packageName
    }

    inner class ViewHolder(val binding: IconPackItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(position: Int) {
            if (position == list.size) {
                binding.iconIv.visibility = View.GONE
                binding.checkTv.visibility = View.GONE
                binding.labelTv.text = "Get more icon packs"
                binding.root.setOnClickListener { onGetMore() }
                return
            }
            val pack = list[position]
            // A recycled holder may have shown the get-more row, which hid the icon, so its
            // visibility is restored here.
            binding.iconIv.visibility = View.VISIBLE
            binding.iconIv.setImageDrawable(pack.icon)
            binding.labelTv.text = pack.label
            // The check shows only on the row whose package name equals selected.
            binding.checkTv.visibility = if (pack.packageName == selected) View.VISIBLE else View.GONE
            binding.root.setOnClickListener { onSelect(pack.packageName) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(IconPackItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        return list.size + 1
    }
}
