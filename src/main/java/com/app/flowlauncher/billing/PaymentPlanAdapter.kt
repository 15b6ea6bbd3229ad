/*
 * RecyclerView adapter for purchase plans with single selection. The selected row gets isSelected,
 * and a tap moves the mark, rebinds all rows and passes the plan's id to onPlanClick.
 */
package com.app.flowlauncher.billing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.databinding.PlanItemBinding

class PaymentPlanAdapter(
    private var list: ArrayList<PlanModel>,
    private val onPlanClick: (String) -> Unit
) : RecyclerView.Adapter<PaymentPlanAdapter.PlanViewHolder>() {

    // The first plan is marked until another is tapped
    private var selectedPosition = 0

    inner class PlanViewHolder(private val binding: PlanItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(plan: PlanModel, position: Int) {
            binding.planTitle.text = plan.planTitle
            binding.planDesc.text = plan.planDesc
            // discountedPrice holds the per-month breakdown, or "" for plans without one
            binding.planPrice.text = "${plan.originalPrice} ${plan.discountedPrice}".trim()
            binding.planTag.text = plan.planTag
            // An empty tag collapses the badge entirely.
            binding.planTag.visibility = if (plan.planTag.isEmpty()) View.GONE else View.VISIBLE
            // Drives the selected state of the row background.
            binding.root.isSelected = position == selectedPosition
            binding.root.setOnClickListener {
                selectedPosition = position
                // A full rebind clears the mark on the previously selected row.
                notifyDataSetChanged()
                // The id is reported after the mark moves, so the callback sees the new selection
                // already drawn.
                onPlanClick(plan.planId)
            }
        }
    }

    /**
     * Does not notify; the caller must call notifyDataSetChanged for the new list to appear.
     * selectedPosition is kept as it is.
     */
    fun setList(list: ArrayList<PlanModel>) {
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        val binding = PlanItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PlanViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        holder.bind(list[position], position)
    }

    override fun getItemCount(): Int = list.size
}
