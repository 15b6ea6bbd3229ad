/*
 * Pages implement this to be sent home or told that a package changed.
 */
package com.app.flowlauncher.homeScreen

interface HomeCallInterface {
    fun updateShared(changedPackageName: String)
    fun redirectToHome()
}
