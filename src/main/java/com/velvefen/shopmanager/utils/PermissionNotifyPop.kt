/*
 * Shows a single banner at the top of the activity's window with a permission's title and purpose,
 * and keeps it in pop so that the next show or an explicit dismiss removes it.
 */
package com.velvefen.shopmanager.utils

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * 系统申请权限期间在顶部显示权限用途说明
 */
object PermissionNotifyPop {
    private var pop: PopupWindow? = null

    // 可能在 JS 线程调用，切到主线程显示
    fun show(activity: Activity, type: PermissionNotifyType) = activity.runOnUiThread {
        // The earlier banner is closed first, so this object never leaves two of its own banners
        // open.
        dismiss()
        val tv = TextView(activity)
        tv.text = "${type.title}：${type.why}"
        tv.setTextColor(Color.WHITE)
        tv.setBackgroundColor(0xCC333333.toInt())
        tv.setPadding(40, 30, 40, 30)
        pop = PopupWindow(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        pop!!.showAtLocation(activity.window.decorView, Gravity.TOP, 0, 0)
    }

    fun dismiss() {
        pop?.dismiss()
        pop = null
    }
}
