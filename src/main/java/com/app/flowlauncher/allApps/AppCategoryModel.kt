package com.app.flowlauncher.allApps

/**
 * id -1 is "All"; any other id is an ApplicationInfo category.
 */
data class AppCategoryModel(val id: Int, val name: String)
