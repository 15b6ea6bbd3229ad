/*
 * One installed icon pack's label, package name and icon, for the pack list.
 */
package com.app.flowlauncher.Customization

import android.graphics.drawable.Drawable

data class IconPackModel(val label: String, val packageName: String, val icon: Drawable)
