package com.app.flowlauncher.allApps

import com.app.flowlauncher.Utils.UserHandle

/**
 * Rows of the app drawer: Header, SearchBar and Categories sit at positions 0 to 2, apps follow.
 */
sealed class AllAppsSealedModel {
    object Header : AllAppsSealedModel()
    object SearchBar : AllAppsSealedModel()
    object Categories : AllAppsSealedModel()

    data class AppInfoModel(
        val activityInfoPackageName: String?,
        val applicationInfoPackageName: String?,
        val labelName: String?,
        val usageTime: String?,
        val usageTimeInMS: Long?,
        val category: Int?,
        val listTag: String?,
        val userHandle: UserHandle?,
        val name: String?
    ) : AllAppsSealedModel()
}
