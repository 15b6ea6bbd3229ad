/*
 * Turns raw touches on one view into tap, double-tap and vertical-pull callbacks by feeding them
 * to a GestureDetector whose listener calls open hooks that subclasses override. The listener also
 * decides, per gesture, whether the view's parent may intercept: it is blocked on touch-down and
 * released for horizontal or upward drags. Within this class only onDoubleClick and
 * displayNotification are ever invoked.
 */
package com.app.flowlauncher.homeScreen

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

open class ViewGestureListener(context: Context?,view: View) : View.OnTouchListener {
    private val gestureDetector: GestureDetector
    override  fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(motionEvent)
    }

     open fun onSwipeUp() {}
     open fun onSwipeRight() {}
     open fun onSwipeDown() {}
     open fun onSwipeLeft() {}
     open fun onDoubleClick() {}
     open fun displayNotification() {}

    private inner class GestureListener internal constructor(private val view: View): GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true keeps the detector receiving the rest of the gesture, and the parent may
         * not take the touch until onScroll releases it.
         */
        override fun onDown(e: MotionEvent): Boolean {
            view.parent.requestDisallowInterceptTouchEvent(true)
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent):Boolean {
            view.performClick()
            return super.onSingleTapConfirmed(e)
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            onDoubleClick()
            return super.onDoubleTap(e)
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // e1 is the down event, so the offset is the total drag, positive downward. A drag
            // from y 100 to 180 gives 80, which is above 50 and calls displayNotification, and
            // this repeats on each later scroll event while the offset stays past 50. With e1 null
            // the offset stays 0 and no threshold is reached.
            val isVertical = abs(distanceY) > abs(distanceX)
            var distanceFromYTouch = 0f
            if(e1!=null){
                distanceFromYTouch = e2.y - e1.y
            }

            return if (isVertical) {
                //1 -> down 2->up
                if (distanceFromYTouch > 50f) {
                    displayNotification()
                    return false
                } else if (distanceFromYTouch < -50f) {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                    return false
                }
                super.onScroll(e1,e2,distanceX,distanceY)
            } else {
                view.parent.requestDisallowInterceptTouchEvent(false)
                true
            }
        }

    }

    init {
        gestureDetector = GestureDetector(context, GestureListener(view))
    }
}
