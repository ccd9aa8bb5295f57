/*
 * Handles the system broadcast sent when a Bluetooth device's link drops. If the printer thread
 * reports a connection and the device that dropped is the connected printer, it sends that thread
 * message 9 to disconnect. It then sends message 11 with the lost address.
 */
package com.velvefen.shopmanager.btprint

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Message

/**
 * 接收蓝牙断开的广播
 */
class BluetoothActionBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED == intent.action) {
            if (BlueToothPrintManagerThread.isConnected()) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                var address: String? = null
                if (device != null) {
                    address = device.address
                }
                // Reading instance creates and starts a new thread if quitThread has cleared the
                // old one.
                val blueThreadInstance = BlueToothPrintManagerThread.instance
                if (blueThreadInstance != null) {
                    // The match ignores letter case. A broadcast with no device address is treated
                    // as the printer, since only a known, different address returns early.
                    if (address != null && !address.equals(blueThreadInstance.connectedDeviceAddress, ignoreCase = true)) {
                        return
                    }
                    // The address is read before message 9 is sent, because handling 9 clears
                    // connectedDeviceAddress.
                    val lostAddress = blueThreadInstance.connectedDeviceAddress
                    val msg = Message.obtain()
                    msg.what = 9
                    blueThreadInstance.sendMsg(msg)
                    // Message 11 reconnects to the lost printer, or has the page ask whether to reconnect.
                    blueThreadInstance.sendMsg(Message.obtain(null, 11, lostAddress))
                }
            }
        }
    }
}
