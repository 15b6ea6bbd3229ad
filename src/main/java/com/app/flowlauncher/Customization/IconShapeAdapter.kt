/*
 * Binds a list of icon shape options to rows that each show a label and two preview images,
 * marking the row at iconShapeSelected. A tap stores the tapped position in iconShapeSelected and
 * passes it to clickListener. The adapter never calls notify methods itself, so the caller must
 * refresh the rows for the mark to move.
 */
package com.app.flowlauncher.Customization

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.Utils.Utils
import com.app.flowlauncher.databinding.SelectIconShapeLayoutBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class IconShapeAdapter(
    var iconsShapesList: List<IconShapeModel>, var iconShapeSelected: Int = 0,
    val clickListener: (Int) -> Unit
) : RecyclerView.Adapter<IconShapeAdapter.ViewHolder>() {

    inner class ViewHolder(val binding: SelectIconShapeLayoutBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(position: Int) {
            // The row is marked only when its bound position equals iconShapeSelected, so the
            // default of 0 marks the first row.
            if (iconShapeSelected == position) binding.selectableGroup.visibility = View.VISIBLE
            else binding.selectableGroup.visibility = View.GONE
            binding.greyOutline.visibility = View.VISIBLE
            binding.root.setOnClickListener {
                // Uses the position captured at bind time, which goes stale if the list changes
                // without a rebind.
                iconShapeSelected = position
                clickListener.invoke(position)
            }
            binding.iconTypeTv.text = iconsShapesList[position].shapeType
            Glide.with(binding.root.context).load(iconsShapesList[position].image1)
                .into(binding.iv1)
            // The second preview is forced to a 40 dp square, converted to pixels by Utils.dpToPx
            // for each side.
            Glide.with(binding.root.context)
                .load(iconsShapesList[position].image2)
                .apply(
                    RequestOptions().override(
                        Utils.dpToPx(
                            40f,
                            binding.root.context
                        ), Utils.dpToPx(40f, binding.root.context)
                    )
                )
                .into(binding.iv2)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = SelectIconShapeLayoutBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(
            binding
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        // An empty list shows no rows.
        return iconsShapesList.size
    }
}
