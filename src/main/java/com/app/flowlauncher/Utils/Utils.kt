/*
 * Small view helpers shared across screens: dp-to-pixel conversion, a touch listener for nested
 * lists, tinted drawables and a key-press haptic tick. The object holds no state of its own;
 * mScrollTouchListener is one shared instance.
 */
package com.app.flowlauncher.Utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

object Utils {

    /**
     * The float result is truncated, not rounded: 10 dp at density 2.625 gives 26.25, returned as
     * 26.
     */
    fun dpToPx(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    /** Keeps a list nested in the feed scrolling on its own instead of the feed taking the gesture. */
    val mScrollTouchListener = object : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            // Asked only on the first touch, so the parent cannot take over this gesture at any
            // later point.
            if (e.action == MotionEvent.ACTION_DOWN) rv.parent?.requestDisallowInterceptTouchEvent(true)
            // Returning false leaves every event to the list's own scrolling.
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }

    /**
     * Returns null if getDrawable returns null.
     */
    fun getTintedDrawable(context: Context, drawableRes: Int, tintColorRes: Int): Drawable? =
        ContextCompat.getDrawable(context, drawableRes)?.mutate()?.let {
            DrawableCompat.wrap(it).apply { DrawableCompat.setTint(this, ContextCompat.getColor(context, tintColorRes)) }
        }

    fun vibrate(view: View) {
        // Whether the device actually vibrates depends on the view's and the system's haptic
        // settings.
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }
}
