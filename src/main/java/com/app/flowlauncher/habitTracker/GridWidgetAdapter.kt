/*
 * Gives a GridView one coloured cell per day of the current year, counted from January 1. A cell
 * takes the checked colour when its date string is in completedDates, so those entries must be in
 * the form that LocalDate.toString gives.
 */
package com.app.flowlauncher.habitTracker

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.app.flowlauncher.Utils.Utils
import java.time.LocalDate

/** One square cell per day of this year, in the checked colour where the habit was done that day. */
class GridWidgetAdapter(
    private val context: Context,
    private val completedDates: List<String>,
    @ColorRes private val checkedColor: Int,
    @ColorRes private val uncheckedColor: Int,
    val habitId: Long
) : BaseAdapter() {

    private val firstDay = LocalDate.now().withDayOfYear(1)

    /**
     * This gives 365 or 366 cells.
     */
    override fun getCount() = firstDay.lengthOfYear()

    /** The cell's date, "yyyy-MM-dd". */
    override fun getItem(position: Int): String = firstDay.plusDays(position.toLong()).toString()

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val cell = convertView ?: View(context).apply {
            // The height copies the column width to make square cells, or is 8 dp when the width
            // is not yet known. A reused view keeps its first height.
            val columnWidth = (parent as? GridView)?.columnWidth ?: 0
            layoutParams = AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (columnWidth > 0) columnWidth else Utils.dpToPx(8, context)
            )
        }
        val color = if (getItem(position) in completedDates) checkedColor else uncheckedColor
        cell.setBackgroundColor(ContextCompat.getColor(context, color))
        return cell
    }
}
