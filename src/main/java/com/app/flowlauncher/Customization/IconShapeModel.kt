/*
 * An icon shape's name and the two drawables shown for it.
 */
package com.app.flowlauncher.Customization

import androidx.annotation.DrawableRes

data class IconShapeModel(val shapeType: String, @DrawableRes val image1: Int, @DrawableRes val image2: Int)
