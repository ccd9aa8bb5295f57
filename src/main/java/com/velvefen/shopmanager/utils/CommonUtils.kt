/*
 * Small helpers on the application instance: find a process name by pid among running app
 * processes, log strings tab-joined under one tag, and show a short toast.
 */
package com.velvefen.shopmanager.utils

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.velvefen.shopmanager.app.MyApplication

object CommonUtils {
    //根据进程 id 取进程名，找不到时为 null
    fun getProcessName(pid: Int): String? {
        val am = MyApplication.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }

    fun tag(vararg args: String?) {
        // Null arguments appear as "null" in the joined line.
        Log.d("CommonUtils", args.joinToString("\t"))
    }

    //在主线程调用
    fun toast(text: String) {
        Toast.makeText(MyApplication.instance, text, Toast.LENGTH_SHORT).show()
    }
}
