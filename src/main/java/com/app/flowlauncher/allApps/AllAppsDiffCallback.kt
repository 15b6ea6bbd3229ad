/*
 * Tells DiffUtil how two snapshots of the app drawer rows line up, so only changed rows are
 * rebound.
 */
package com.app.flowlauncher.allApps

import androidx.recyclerview.widget.DiffUtil

class AllAppsDiffCallback(
    private val oldList: List<AllAppsSealedModel>,
    private val newList: List<AllAppsSealedModel>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]
        // App rows keep their identity across refreshes through package and activity name. A
        // changed label tag or usage time then shows up as a content change, not as a removed and
        // inserted row.
        return if (oldItem is AllAppsSealedModel.AppInfoModel && newItem is AllAppsSealedModel.AppInfoModel) {
            oldItem.activityInfoPackageName == newItem.activityInfoPackageName && oldItem.name == newItem.name
        } else {
            // Header, SearchBar and Categories are singletons, so equality here matches each fixed
            // row only with itself.
            oldItem == newItem
        }
    }

    /**
     * Data class equality: any changed field, such as usageTime, counts as changed content.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]
}
