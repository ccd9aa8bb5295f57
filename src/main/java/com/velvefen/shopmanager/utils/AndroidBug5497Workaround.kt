/*
 * Adds a global-layout listener to the activity's first content child that resizes it to the
 * visible window height while the keyboard seems open, and back to MATCH_PARENT otherwise.
 */
package com.velvefen.shopmanager.utils

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup

/**
 * 软键盘弹出时把内容视图缩到可见区域的高度，收起时恢复
 */
object AndroidBug5497Workaround {
    fun assistActivity(activity: Activity) {
        val child = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        var previous = 0
        child.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            child.getWindowVisibleDisplayFrame(r)
            val usable = r.bottom - r.top
            if (usable != previous) {
                // The root view's height is taken as the full screen. For example, with full 2000
                // and usable 1200, the gap of 800 is above 2000/4 = 500, so the child is sized to
                // 1200.
                val full = child.rootView.height
                // 高度差超过四分之一屏即认为键盘弹出
                child.layoutParams.height = if (full - usable > full / 4) usable else ViewGroup.LayoutParams.MATCH_PARENT
                child.requestLayout()
                previous = usable
            }
        }
    }
}
