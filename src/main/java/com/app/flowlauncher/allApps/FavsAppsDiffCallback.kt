/*
 * Tells DiffUtil how two favorite-app lists line up. Identity is package plus activity name, the
 * same rule as the drawer rows, and contents use AppInfoModel's equals.
 */
package com.app.flowlauncher.allApps

import androidx.recyclerview.widget.DiffUtil
import com.app.flowlauncher.AppInfoModel

class FavsAppsDiffCallback(
    private val oldList: List<AppInfoModel>,
    private val newList: List<AppInfoModel>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].activityInfoPackageName == newList[newItemPosition].activityInfoPackageName &&
            oldList[oldItemPosition].name == newList[newItemPosition].name

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]
}
