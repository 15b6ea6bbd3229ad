package com.app.flowlauncher

import com.app.flowlauncher.Utils.UserHandle

/**
 * An app as the home page, the hidden list and the launch helper use it. [name] is the class name
 * of its launcher activity.
 */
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
)
