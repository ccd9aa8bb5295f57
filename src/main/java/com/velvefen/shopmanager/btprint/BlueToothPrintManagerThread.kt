/*
 * Runs one background thread that owns the Bluetooth printer connection and handles every connect,
 * disconnect and print job in turn on its own Looper. Callers get the lazily created singleton and
 * post Message objects through sendMsg. If a message arrives before the loop exists, the latest
 * one is kept in mUnhandleMsg and replayed once the handler is ready. Results go as copies to
 * every Handler registered with addSubscribeHandler: 5 for a connected printer, and 6 or 16 for a
 * failed connect. The companion's sIsConnected flag, the connected name and address, and the
 * connectBlueName preference are set together on connect and cleared together on disconnect.
 */
package com.velvefen.shopmanager.btprint

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.velvefen.shopmanager.activities.BaseWebActivity
import com.velvefen.shopmanager.app.MyApplication
import com.velvefen.shopmanager.services.PrintAndNotifyService
import com.velvefen.shopmanager.utils.AliLogSaveUtil
import com.velvefen.shopmanager.utils.CommonUtils
import com.velvefen.shopmanager.utils.RemoteSharedPreference

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 独立的线程
 */
class BlueToothPrintManagerThread private constructor() : Thread() {

    /**
     * Printer link used by the handler to connect, print and disconnect. connectBTPrinter is
     * public, so it can also reach this link from other threads.
     */
    private var mBTPrinterCommunication = BTPrinterCommunication()
    private var mLooper: Looper? = null
    private var mHandler: Handler? = null
    /**
     * Holds only one pending message: a second sendMsg before the handler exists replaces the
     * first.
     */
    private var mUnhandleMsg: Message? = null
    private var mConnectedDeviceAddress: String? = null
    /**
     * Set on a successful connect and cleared on disconnect. The private setter means only this
     * class changes it.
     */
    var connectedDeviceName: String? = null
        private set

    /**
     * Getter and setter lock the instance, so the broadcast receiver reading it from another
     * thread sees the value written by this thread.
     */
    @get:Synchronized
    var connectedDeviceAddress: String?
        get() = mConnectedDeviceAddress
        @Synchronized private set(address) {
            mConnectedDeviceAddress = address
        }

    /**
     * The thread starts as soon as the instance is built, so reading instance is enough to bring
     * up the loop. run creates mHandler later, on the new thread, which is why sendMsg must cope
     * with a null handler.
     */
    init {
        start()
    }

    override fun run() {
        BlueToothUtils.openBlueTooth(false)
        // prepare must come before the Handler is created, because Handler() binds to the current
        // thread's looper.
        Looper.prepare()
        mLooper = Looper.myLooper()
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                val address: String
                when (msg.what) {
                    // Forced reconnect, skipped if already connected. It closes Bluetooth, waits
                    // SLEEP_TIME, reopens it and connects to the name and address in the message
                    // data. It then reports 5 with that name and address, or 6 with no data.
                    16 -> if (!isConnected()) {
                        BlueToothUtils.closeBluetooth()
                        try {
                            // The sleep blocks this looper, so every other queued message waits
                            // the full 3000 ms.
                            Thread.sleep(SLEEP_TIME)
                        } catch (e: Exception) {
                        }
                        BlueToothUtils.openBlueTooth(true)
                        val data = msg.data
                        val macAddress = data.getString("address")
                        val name = data.getString("name")
                        val connectResult = connectBTPrinter(name, macAddress)
                        val message = Message.obtain()
                        if (5 == connectResult) {
                            message.what = 5
                            val bundle = Bundle()
                            bundle.putString("name", name)
                            bundle.putString("address", macAddress)
                            message.data = bundle
                        } else {
                            message.what = 6
                        }
                        notifyHandlers(message)
                    }
                    // Reconnect to a lost printer. It is tried only when not connected and
                    // Bluetooth is open or opens with a result of 1. If the attempt is skipped, or
                    // the connect gives anything but 5 (including 0 for a missing permission), the
                    // auto-fill broadcast is sent instead.
                    11 -> if (!isConnected() && (BlueToothUtils.isOpen || 1 == BlueToothUtils.openBlueTooth(true))) {
                        // obj must hold the address as a non-null String, or the cast throws on
                        // this looper thread.
                        address = msg.obj as String
                        CommonUtils.tag(address)
                        if (5 != autoReConnectBT(address)) {
                            BaseWebActivity.sendAutoFillBroadcast(MyApplication.instance)
                        }
                    } else {
                        BaseWebActivity.sendAutoFillBroadcast(MyApplication.instance)
                    }
                    // Plain auto-connect: it works like 11 but sends no result to subscribers and
                    // has no fallback when the connect fails.
                    7 -> if (!isConnected()) {
                        if (BlueToothUtils.isOpen || 1 == BlueToothUtils.openBlueTooth(true)) {
                            address = msg.obj as String
                            autoConnectBT(address)
                        }
                    }
                    // Printer chosen by the user. For example, if printer A is connected, a
                    // message for A reports 5 at once without reconnecting. A message for B drops
                    // A and connects to B, reporting 5 on success or 16 on failure. Both reports
                    // carry the requested name and address.
                    8 -> {
                        val data = msg.data
                        val macAddress = data.getString("address")
                        val name = data.getString("name")
                        //相同的蓝牙没必要断开然后再次重连
                        var disconnectAndContinue = true
                        val message = Message.obtain()
                        if (isConnected()) {
                            //相同的则不需要断开重连
                            if (macAddress != null && macAddress == connectedDeviceAddress) {
                                disconnectAndContinue = false
                            } else {
                                disconnectBTPrinter()
                            }
                        }
                        if (disconnectAndContinue) {
                            if (5 == connectBTPrinter(
                                    name,
                                    macAddress
                                )
                            ) {
                                message.what = 5
                            } else {
                                // Failure is reported as 16 here, while case 16 reports failure as
                                // 6, so subscribers see a different failure code depending on the
                                // request.
                                message.what = 16
                            }
                        } else {
                            message.what = 5
                        }
                        val bundle = Bundle()
                        bundle.putString("name", name)
                        bundle.putString("address", macAddress)
                        message.data = bundle
                        notifyHandlers(message)
                    }
                    6 -> {
                        // trimIndent drops the blank first and last lines and the shared 24-space
                        // indent. For single-line data "Total 12" the text becomes "Total 12\n".
                        // If a later line of multi-line data has no leading spaces, the shared
                        // indent is 0 and the first line keeps its 24 spaces.
                        val text = ("\n" +
                                "                        " + msg.data.getString("data") + "\n" +
                                "                        \n" +
                                "                        ").trimIndent()
                        // arg1, the String in obj and arg2 are passed to parseText unchanged. obj
                        // must be a non-null String.
                        mBTPrinterCommunication.parseText(
                            text, msg.arg1, msg.obj as String,
                            msg.arg2
                        )
                    }
                    9 -> {
                        // Runs whether or not a printer is connected, so it also re-logs and
                        // re-notifies a disconnected state.
                        disconnectBTPrinter()
                    }
                    // Drops the printer this thread still holds, then ends Looper.loop so run returns
                    // and the thread finishes.
                    10 -> if (mLooper != null) {
                        // The disconnect is skipped when no address is recorded, so quitting after
                        // an earlier disconnect does not log the change again.
                        if (connectedDeviceAddress != null) disconnectBTPrinter()
                        mLooper!!.quit()
                    }
                    else -> {
                    }
                }
            }
        }
        // Replays the message queued by sendMsg before the handler existed. Locked with sendMsg so
        // a message queued meanwhile is not missed.
        synchronized(this) {
            if (mUnhandleMsg != null) {
                val msg = mUnhandleMsg
                mUnhandleMsg = null
                mHandler!!.sendMessage(msg!!)
            }
        }
        // Blocks until message 10 quits the looper. run then returns and the thread ends.
        Looper.loop()
    }

    /**
     * mInstance is cleared at once while messages queued ahead of 10 still run on the old thread.
     * The next instance call therefore builds a fresh thread alongside it.
     */
    private fun quit() {
        mHandler?.sendEmptyMessage(10)
        mInstance = null
    }

    //普通连接
    private fun autoConnectBT(macAddress: String?) {
        // Returns without connecting when there is no adapter, no address, or no permission:
        // BLUETOOTH_SCAN from Android 12 (S) on, fine location before. getRemoteDevice runs first
        // and throws for an address that is not a valid upper-case MAC.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            ?: return
        if (macAddress != null) {
            val device: BluetoothDevice =
                bluetoothAdapter.getRemoteDevice(macAddress)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (MyApplication.instance.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
            } else {
                if (MyApplication.instance.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
            }
            connectBTPrinter(device.name, macAddress)
        }
    }

    //自动重连，无权限时返回0
    private fun autoReConnectBT(macAddress: String?): Int {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            ?: return 6
        var result = 6
        if (macAddress != null) {
            val device: BluetoothDevice =
                bluetoothAdapter.getRemoteDevice(macAddress)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (MyApplication.instance.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    return 0
                }
            } else {
                if (MyApplication.instance.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    return 0
                }
            }
            result = connectBTPrinter(device.name, macAddress)
        }
        return result
    }

    //连接蓝牙打印机，成功返回5，失败返回6
    fun connectBTPrinter(name: String?, address: String?): Int {
        // The preference is cleared first and written only on success, so after a failed attempt
        // it reads empty.
        RemoteSharedPreference.put("connectBlueName", "")
        var result = 6
        if (mBTPrinterCommunication.connect(address)) {
            setConnect(true)
            result = 5
            var deviceName = name
            if (deviceName != null) {
                // Two upper-case address prefixes replace the reported name with a fixed label: an
                // address starting 00:02:0A becomes MPT蓝牙打印机, and 8C:DE:52 becomes 佳博蓝牙打印机. Other
                // addresses keep the given name. A null name becomes 未知设备 whatever the address.
                deviceName =
                    if (address!!.startsWith("00:02:0A") || address.startsWith(
                            "8C:DE:52"
                        )
                    ) {
                        if (address.startsWith("00:02:0A")) {
                            "MPT蓝牙打印机"
                        } else {
                            "佳博蓝牙打印机"
                        }
                    } else {
                        name
                    }
            } else {
                deviceName = "未知设备"
            }
            connectedDeviceName = deviceName
            connectedDeviceAddress = address
            RemoteSharedPreference.put("connectBlueName", connectedDeviceName)
        }
        return result
    }

    //断开连接
    private fun disconnectBTPrinter() {
        // State and preference are cleared before the link itself is closed.
        setConnect(false)
        connectedDeviceName = null
        connectedDeviceAddress = null
        RemoteSharedPreference.put("connectBlueName", "")
        mBTPrinterCommunication.disconnect()
    }

    /**
     * Each subscriber gets its own copy, because a Message can be sent only once. The passed msg
     * itself is never sent. The list is copied on write, so a screen may unsubscribe meanwhile.
     */
    private fun notifyHandlers(msg: Message) {
        for (handler in mSubscribeHandlers) {
            val message = Message.obtain(msg)
            handler.sendMessage(message)
        }
    }

    @Synchronized
    fun sendMsg(msg: Message?) {
        if (mHandler != null) {
            mHandler!!.sendMessage(msg!!)
        } else {
            mUnhandleMsg = msg
        }
    }

    companion object {

        /**
         * Set by the instance getter and cleared only by quit, through quitThread. Both run under
         * the companion lock.
         */
        @Volatile
        private var mInstance: BlueToothPrintManagerThread? = null

        @JvmStatic
        val instance: BlueToothPrintManagerThread?
            @Synchronized get() {
                if (mInstance == null) {
                    mInstance = BlueToothPrintManagerThread()
                }
                return mInstance
            }

        //蓝牙打印机连接状态
        @Volatile
        private var sIsConnected = false

        @Synchronized
        fun isConnected(): Boolean {
            return sIsConnected
        }

        @JvmStatic
        @Synchronized
        fun quitThread() {
            mInstance?.quit()
        }

        @Synchronized
        private fun setConnect(connect: Boolean) {
            sIsConnected = connect
            //蓝牙连接状态日志持久化
            AliLogSaveUtil.saveLog("BlueToothPrinter Connection:$connect")
            PrintAndNotifyService.notifyState(MyApplication.instance)
        }

        @JvmStatic
        fun addSubscribeHandler(handler: Handler) {
            if (!mSubscribeHandlers.contains(handler)) {
                mSubscribeHandlers.add(handler)
            }
        }

        @JvmStatic
        fun delSubscribeHandler(handler: Handler) {
            if (mSubscribeHandlers.contains(handler)) {
                mSubscribeHandlers.remove(handler)
            }
        }

        /**
         * Pause in milliseconds between closing and reopening Bluetooth in case 16.
         */
        private const val SLEEP_TIME: Long = 3000
        /**
         * Kept in the companion, so subscribers stay registered when quitThread replaces the
         * thread.
         */
        private val mSubscribeHandlers = CopyOnWriteArrayList<Handler>()
    }
}
