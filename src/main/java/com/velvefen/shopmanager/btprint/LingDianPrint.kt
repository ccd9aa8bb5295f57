/*
 * Sends printer commands as Android Messages to the BlueToothPrintManagerThread singleton instead
 * of talking to the printer directly. printInit reads the saved printer address, registers a
 * receiver for ACL disconnect broadcasts, and posts a connect request. printUnInit undoes both and
 * quits the thread, so the two calls are meant to be paired. sendPrintData forwards a job only
 * while the thread reports a connection; otherwise it logs the job and shows a dialog that can
 * open BTPrinterManagerActivity.
 */
package com.velvefen.shopmanager.btprint

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import com.velvefen.shopmanager.utils.AliLogSaveUtil

class LingDianPrint(private val mContext: Context) {

    private val mBtPrinterCommunication: BTPrinterCommunication = BTPrinterCommunication()
    /**
     * Null means no receiver is registered; printInit sets it and printUnInit clears it.
     */
    private var mBTActionBroadcastReceiver: BluetoothActionBroadcastReceiver? = null


    // 初始化打印机连接
    fun printInit() {
        var deviceAddress: String? = getBTPrinterDeviceAddress(mContext)
        // 注册蓝牙断开的广播
        if (mBTActionBroadcastReceiver == null) {
            mBTActionBroadcastReceiver = BluetoothActionBroadcastReceiver()
            var bluetoothDeviceFilter = IntentFilter()
            bluetoothDeviceFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            mContext.registerReceiver(mBTActionBroadcastReceiver, bluetoothDeviceFilter)
        }

        // 启动时，如果打印机蓝牙地址合理，直接连接
        if (deviceAddress != null)  {
            BlueToothPrintManagerThread.instance
            val connectBlueTooth = Message.obtain()
            // Message code 7 carries the printer address in obj; the worker thread interprets it.
            connectBlueTooth.what = 7
            connectBlueTooth.obj = deviceAddress
            BlueToothPrintManagerThread.instance?.sendMsg(connectBlueTooth)
        }
    }

    /**
     * 卸除打印机连接
     */
    fun printUnInit() {
        // The disconnect message is only posted while connected, but quitThread below runs in
        // every case.
        if(BlueToothPrintManagerThread.isConnected()) {
            BlueToothPrintManagerThread.instance?.let {
                val disconnectBlueTooth = Message.obtain()
                disconnectBlueTooth.what = 9
                it.sendMsg(disconnectBlueTooth)
            }
        }

        // 取消注册
        mBTActionBroadcastReceiver?.let {
            mContext.unregisterReceiver(it)
            // Resetting to null lets a later printInit register a fresh receiver.
            mBTActionBroadcastReceiver = null
        }
        BlueToothPrintManagerThread.quitThread()
    }

    /**
     * 调用打印
     * @param printFrom  打印来源
     */
    fun sendPrintData(printData: String, printFrom: Int, orderId: String, isBatch:Int) {
        //如果蓝牙已经连接，那么直接打印
        if (BlueToothPrintManagerThread.isConnected()) {
            val bundle = Bundle()
            bundle.putString("data", printData)

            // Layout read by the worker thread: code 6, arg1 is the print source, arg2 the batch
            // flag, obj the order id, and the text under "data" in the bundle.
            val msg = Message.obtain()
            msg.what = 6
            msg.arg1 = printFrom
            msg.arg2 = isBatch
            msg.obj = orderId
            msg.data = bundle

            BlueToothPrintManagerThread.instance!!.sendMsg(msg)
        } else {
            // 记录未打印成功情况
            AliLogSaveUtil.saveLog("BlueToothPrinter" + "\t" + "isNotConnected" + "\t"
                    + orderId + "\n" + printData)
            // 弹框提示连接失败
            try {
                // Any exception while building or showing the dialog is swallowed, so the failed
                // job is then recorded only in the log above.
                val alertDialog = AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                alertDialog.setTitle("提示")
                alertDialog.setMessage(LingDianPrintConstant.cNotConnectBTPrinter)

                alertDialog.setPositiveButton("确定") { dialog, which ->
                    dialog.dismiss()
                    startBTPrinterActivity()
                }

                alertDialog.setNegativeButton("取消", null)

                alertDialog.setOnCancelListener { dialog -> dialog.dismiss() }

                alertDialog.show()
            } catch (e: Exception) {
                // 弹框失败时忽略
            }

        }
    }


    /**
     * 获取保存到本地的蓝牙打印机地址
     */
    private fun getBTPrinterDeviceAddress(context: Context): String? {
        val sharedPref = context.getSharedPreferences(
                "lingdiansettingfile", Context.MODE_PRIVATE)

        // The default "test" marks a missing key and is turned into null below.
        val deviceAddress = sharedPref.getString("lingdianbtprinteraddress", "test")!!

        // trim 空串
        var str: String? = deviceAddress.trim { it <= ' ' }

        // 为 test 还原为 null
        if ("test" == str) {
            str = null
        }

        return str
    }


    private fun startBTPrinterActivity() {
        // NEW_TASK lets the start succeed when mContext is not an Activity.
        val intent = Intent(mContext, BTPrinterManagerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mContext.startActivity(intent)
    }

    /**
     * 调用打印，简化接口
     * @param printFrom  打印来源
     */
    fun sendPrintData(printData: String, printFrom: Int, orderId: String) {
        // Defaults isBatch to 1.
        sendPrintData(printData, printFrom, orderId, 1)
    }
}
