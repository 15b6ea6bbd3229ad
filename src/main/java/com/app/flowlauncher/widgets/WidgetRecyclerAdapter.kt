/*
 * Lists apps that provide widgets, one row per entry in a list fixed at construction. Each row
 * shows the app name, a singular or plural widget count and the app icon loaded by Glide. Tapping
 * a row passes that app's package name to the onClick callback.
 */
package com.app.flowlauncher.widgets

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.app.flowlauncher.databinding.WidgetListItemBinding
import com.bumptech.glide.Glide

class WidgetRecyclerAdapter (
    private val appDetailList: List<WidgetsService.AppDetails>,
    private val onClick: (String) -> Unit): RecyclerView.Adapter<WidgetRecyclerAdapter.ViewHolder>(){

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): WidgetRecyclerAdapter.ViewHolder {
        return ViewHolder(WidgetListItemBinding.inflate(LayoutInflater.from(parent.context), parent,false))
    }

    override fun getItemCount(): Int {
        return appDetailList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    /**
     * It is an inner class so bind can read the adapter's appDetailList.
     */
    inner class ViewHolder(val binding: WidgetListItemBinding): RecyclerView.ViewHolder(binding.root){
        fun bind(position: Int){
            binding.appNameTv.text = appDetailList[position].appName
            val widgetCount = appDetailList[position].widgetCount
            // For example, a count of 1 gives "1 widget", while 0 gives "0 widgets" and 3 gives "3
            // widgets".
            val widgetText = if (widgetCount == 1) "widget" else "widgets"
            binding.widgetCountTv.text = "$widgetCount $widgetText"
            Glide.with(binding.root.context).load(appDetailList[position].appIcon).into(binding.iconIv)

            // The listener looks up the item by the position given to this bind call.
            binding.root.setOnClickListener {
                onClick(appDetailList[position].packageName)
            }
        }
    }
}
