package com.app.flowlauncher.feeds

import androidx.recyclerview.widget.DiffUtil

class FeedsDiffCallback(
    private val oldList: List<MyFeedsItem>,
    private val newList: List<MyFeedsItem>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    // An app widget is the same row while its id is; its provider info is a new object on every read.
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return if (old is MyFeedsItem.AppWidget && new is MyFeedsItem.AppWidget) {
            old.widgetId == new.widgetId
        } else {
            old == new
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        areItemsTheSame(oldItemPosition, newItemPosition)
}
