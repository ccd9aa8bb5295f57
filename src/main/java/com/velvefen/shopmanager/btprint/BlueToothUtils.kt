/*
 * Reports on and switches the device's Bluetooth adapter; a device without an adapter reads as off
 * and is left alone.
 */
package com.velvefen.shopmanager.btprint

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter

@SuppressLint("MissingPermission")
object BlueToothUtils {
    //本机有蓝牙且已打开
    val isOpen: Boolean
        get() = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    /**
     * 打开蓝牙，已打开返回 1；wait 为 true 时最多等 5 秒直到打开。
     * 未打开返回 0，没有蓝牙返回 -1
     */
    fun openBlueTooth(wait: Boolean): Int {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return -1
        if (!adapter.isEnabled) {
            // 没有 BLUETOOTH_CONNECT 权限时 enable 会抛异常，不能让打印线程退出
            try {
                adapter.enable()
            } catch (e: SecurityException) {
                return 0
            }
            // Polls every 100 ms while wait is set: i runs 0 to 49, so at most 50 sleeps, about 5
            // seconds, before the final check.
            var i = 0
            while (wait && !adapter.isEnabled && i++ < 50) {
                Thread.sleep(100)
            }
        }
        return if (adapter.isEnabled) 1 else 0
    }

    fun closeBluetooth() {
        BluetoothAdapter.getDefaultAdapter()?.disable()
    }
}
