/*
 * Fades each page by its offset: position 0 is opaque, ±0.5 half transparent, ±1 invisible.
 */
package com.app.flowlauncher.homeScreen

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

class FadeVerticalPageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        page.alpha = 1 - abs(position)
    }
}
