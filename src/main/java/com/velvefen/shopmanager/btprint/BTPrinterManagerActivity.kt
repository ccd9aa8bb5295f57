/*
 * Lets the user scan for nearby Bluetooth printers, connect to one and disconnect it, using
 * BlueToothPrintManagerThread for the actual connection work. onCreate sets up the views,
 * subscribes a main-looper Handler to the manager thread and registers a discovery receiver. It
 * then either shows the current connection or starts a scan. Found devices go into the shared
 * devices list, which both the RecyclerView adapter and checkLatestDevice read. Connect and
 * disconnect requests go out as Messages carrying a name/address Bundle, and replies come back to
 * the Handler, which updates the UI and saves the address. The Handler subscription and the
 * receiver are both undone in onDestroy.
 */
package com.velvefen.shopmanager.btprint

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.databinding.ActivityBtprinterManagerBinding
import com.velvefen.shopmanager.model.Device
import com.velvefen.shopmanager.utils.CommonUtils
import com.velvefen.shopmanager.utils.RemoteSharedPreference

import permissions.dispatcher.ktx.PermissionsRequester
import permissions.dispatcher.ktx.constructPermissionsRequest

class BTPrinterManagerActivity : AppCompatActivity() {

    /**
     * Inflated the first time it is read, which is setContentView in onCreate, so every later init
     * step finds the views already created.
     */
    val binding: ActivityBtprinterManagerBinding by lazy { ActivityBtprinterManagerBinding.inflate(layoutInflater) }

    /**
     * Null means no receiver is registered; uninitBroadcast relies on this to unregister at most
     * once.
     */
    private var mBroadcastReceiver: BroadcastReceiver? = null

    /**
     * Assigned in initHandler; onDestroy dereferences it with !!, so initHandler must have run
     * before the activity is destroyed.
     */
    private var mHandler: Handler? = null

    /**
     * The permission set depends on the API level: Android 12 (S) and later use the Bluetooth
     * runtime permissions, and older levels use location permissions. On success it cancels any
     * discovery in progress before starting a new one, so each refresh restarts the scan.
     */
    private val scanWithPermissions: PermissionsRequester by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            constructPermissionsRequest(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                onPermissionDenied = {
                    Toast.makeText(this@BTPrinterManagerActivity, "请打开蓝牙权限", Toast.LENGTH_SHORT).show()
                },
                onNeverAskAgain = {
                    Toast.makeText(this@BTPrinterManagerActivity, "请打开蓝牙权限", Toast.LENGTH_SHORT).show()
                },
                requiresPermission = {
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    adapter.cancelDiscovery()
                    adapter.startDiscovery()
                })
        } else {
            constructPermissionsRequest(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                onPermissionDenied = {
                    Toast.makeText(this@BTPrinterManagerActivity, "扫描蓝牙需要定位权限", Toast.LENGTH_SHORT).show()
                },
                onNeverAskAgain = {
                    Toast.makeText(this@BTPrinterManagerActivity, "请打开蓝牙权限", Toast.LENGTH_SHORT).show()
                },
                requiresPermission = {
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    adapter.cancelDiscovery()
                    adapter.startDiscovery()
                })
        }
    }

    /**
     * Reads devices directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private var adapter = Adapter()
    /**
     * Devices from the current scan in the order they were found, kept unique by MAC through
     * isExist and emptied at each scan start.
     */
    private val devices = mutableListOf<Device>()
    /**
     * Shared by connectBTPrinter and the Handler branches for codes 5, 6 and 16, which dismiss it;
     * it is not cancelable, so it stays up until one of them arrives.
     */
    val mDialog: ProgressDialog by lazy { ProgressDialog(this) }

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        initView()

        initVariables()

        initHandler()

        // The receiver is registered before checkBTConnection, which may start discovery, so the
        // DISCOVERY_STARTED broadcast is not missed.
        initBroadcast()

        checkBTConnection()

        // At this point devices is still empty, so a stored latest device shows as not found; the
        // ACTION_FOUND handler runs this check again for each new device.
        checkLatestDevice()
    }

    private fun initView() {
        binding.btnBack.setOnClickListener {
            finish()
        }

        binding.btnRefresh.setOnClickListener {
            findDevice()
        }

        binding.tvConnectedDeviceDisconnect.setOnClickListener {
            disconnectDevice()
        }
    }

    private fun initVariables() {
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
    }

    private fun initHandler() {
        // Bound to the main looper so that replies sent from the manager thread update views on
        // the UI thread.
        mHandler = object : Handler(Looper.getMainLooper()) {
            @SuppressLint("MissingPermission")
            override fun handleMessage(msg: Message) {
                when (msg.what) {

                    // Code 6 only closes the spinner and shows an alert with the connect-fail
                    // text; no retry is started here.
                    6 -> {
                        mDialog.dismiss()
                        AlertDialog.Builder(this@BTPrinterManagerActivity)
                            .setTitle("提示")
                            .setMessage(LingDianPrintConstant.cBTPrinterConnectFail)
                            .setPositiveButton("确定") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .setOnCancelListener { dialog ->
                                dialog.dismiss()
                            }
                            .show()
                    }

                    // Code 5 expects "name" and "address" in the message data.
                    5 -> {

                        connectionUI(true)

                        mDialog.dismiss()
                        val name = msg.data.getString("name")
                        val mac = msg.data.getString("address")

                        // The pair is saved twice: in RemoteSharedPreference as the latest device,
                        // and below in the local settings file under the key that disconnectDevice
                        // removes.
                        RemoteSharedPreference.put("LATEST_DEVICE_NAME", name)
                        RemoteSharedPreference.put("LATEST_DEVICE_MAC", mac)

                        binding.tvConnectedDeviceName.text = name
                        binding.tvConnectedDeviceMac.text = mac

                        val settings = getSharedPreferences("lingdiansettingfile", MODE_PRIVATE)
                        val editor = settings.edit()
                        editor.putString("lingdianbtprinteraddress", mac)
                        editor.apply()

                        CommonUtils.toast(LingDianPrintConstant.cBTPrinterConnectSuccess)
                    }

                    // Code 16 sends the same name and address back to the manager thread as code
                    // 16.
                    16 -> {
                        mDialog.dismiss()
                        val name = msg.data.getString("name")
                        val mac = msg.data.getString("address")

                        // 设备不在时重新发起连接
                        val bundle = Bundle()
                        bundle.putString("name", name)
                        bundle.putString("address", mac)
                        // A new Message is obtained because the one being handled is still being
                        // dispatched and cannot be sent again.
                        val message = Message.obtain()
                        message.what = 16
                        message.data = bundle
                        BlueToothPrintManagerThread.instance!!.sendMsg(message)

                        CommonUtils.toast(LingDianPrintConstant.cRetryConnectBTPrinter)
                    }
                }
            }
        }
        // This subscription is what lets the replies above arrive; it is paired with
        // delSubscribeHandler in onDestroy.
        BlueToothPrintManagerThread.addSubscribeHandler(mHandler!!)
    }

    private fun initBroadcast() {
        mBroadcastReceiver = BluetoothSearchReceiver()
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND) //搜索发现设备
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED) //开始搜索
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) //搜索结束
        // Registered against this activity, so it must be unregistered before the activity goes
        // away; uninitBroadcast does that.
        registerReceiver(mBroadcastReceiver, filter)
    }

    /**
     * When connected, the labels are filled from the manager thread's current name and address.
     * Otherwise the activity switches to the list view and scans right away.
     */
    private fun checkBTConnection() {

        if (BlueToothPrintManagerThread.isConnected()) {
            BlueToothPrintManagerThread.instance?.let {
                val name = it.connectedDeviceName
                val mac = it.connectedDeviceAddress
                binding.tvConnectedDeviceName.text = name
                binding.tvConnectedDeviceMac.text = mac
            }
            connectionUI(true)
        } else {
            connectionUI(false)
            findDevice()
        }

    }

    /**
     * The "no latest device" label shows only when both the stored name and the stored MAC are
     * empty. Otherwise the stored pair is shown, and the connect action appears only if the stored
     * MAC matches a device in the current scan. For example, if stored MAC X is among the found
     * devices, "连接" is shown; if it is not, the not-found label is shown.
     */
    private fun checkLatestDevice() {
        if (TextUtils.isEmpty(RemoteSharedPreference.getString("LATEST_DEVICE_NAME")) &&
            TextUtils.isEmpty(RemoteSharedPreference.getString("LATEST_DEVICE_MAC"))
        ) {
            binding.tvNoLatestDevice.visibility = View.VISIBLE
        } else {
            binding.tvNoLatestDevice.visibility = View.GONE
            val name = RemoteSharedPreference.getString("LATEST_DEVICE_NAME")
            val mac = RemoteSharedPreference.getString("LATEST_DEVICE_MAC")
            binding.tvLatestDeviceName.text = name
            binding.tvLatestDeviceMac.text = mac

            var deviceFound = false
            for (device in devices) {
                if (device.mac == mac) {
                    deviceFound = true
                    break
                }
            }
            if (deviceFound) {
                binding.tvLatestDeviceAction.visibility = View.VISIBLE
                binding.tvLatestDeviceNotFound.visibility = View.GONE
                binding.tvLatestDeviceAction.text = "连接"
                // The listener is set again on every call. It returns silently when the needed
                // permission is missing, and it cancels discovery before connecting.
                binding.tvLatestDeviceAction.setOnClickListener {
                    val adapter = BluetoothAdapter.getDefaultAdapter() ?: return@setOnClickListener
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(
                                this,
                                Manifest.permission.BLUETOOTH_SCAN
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            return@setOnClickListener
                        }
                        adapter.cancelDiscovery()
                    } else {
                        if (ActivityCompat.checkSelfPermission(
                                this,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            return@setOnClickListener
                        }
                        adapter.cancelDiscovery()
                    }
                    connectBTPrinter(name, mac)
                }
            } else {
                binding.tvLatestDeviceAction.visibility = View.GONE
                binding.tvLatestDeviceNotFound.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Toggles two groups of views: the connected-device card, or the latest and other device lists
     * together with the refresh button. Each call makes one group visible and hides the other.
     */
    private fun connectionUI(connected: Boolean) {
        binding.tvLatestDevice.visibility = if(connected) View.GONE else View.VISIBLE
        binding.rlLatestDevice.visibility = if(connected) View.GONE else View.VISIBLE
        binding.tvOtherDevice.visibility = if(connected) View.GONE else View.VISIBLE
        binding.rlOtherDevice.visibility = if(connected) View.GONE else View.VISIBLE
        binding.btnRefresh.visibility = if(connected) View.GONE else View.VISIBLE

        binding.tvConnectedDevice.visibility = if(connected) View.VISIBLE else View.GONE
        binding.rlConnectedDevice.visibility = if(connected) View.VISIBLE else View.GONE
    }

    /**
     * The null check and reset make repeated calls harmless.
     */
    private fun uninitBroadcast() {
        if (mBroadcastReceiver == null) {
            return
        }
        unregisterReceiver(mBroadcastReceiver)
        mBroadcastReceiver = null
    }

    @SuppressLint("MissingPermission")
    private fun findDevice() {
        if (!BlueToothUtils.isOpen) {
            Toast.makeText(this, "请打开蓝牙", Toast.LENGTH_LONG).show()
            return
        }
        devices.clear()
        adapter.notifyDataSetChanged()
        binding.progressFinding.visibility = View.VISIBLE
        scanWithPermissions.launch()
    }

    /**
     * Removes the saved address, sends code 9 to the manager thread and goes back to scanning
     * without waiting for a reply.
     */
    private fun disconnectDevice() {

        val msg = Message.obtain()
        msg.what = 9

        val settings = getSharedPreferences("lingdiansettingfile", MODE_PRIVATE)
        val editor = settings.edit()
        editor.remove("lingdianbtprinteraddress")
        editor.apply()

        BlueToothPrintManagerThread.instance!!.sendMsg(msg)

        connectionUI(false)

        findDevice()
    }

    @SuppressLint("MissingPermission", "SetTextI18n")
    private fun connectBTPrinter(name: String, address: String) {
        mDialog.setMessage("正在连接： $name")
        mDialog.isIndeterminate = true
        mDialog.setCancelable(false)
        mDialog.show()

        val instance = BlueToothPrintManagerThread.instance
        if (null != instance){
            val msg = Message.obtain()
            val bundle = Bundle()
            bundle.putString("name", name)
            bundle.putString("address", address)
            msg.what = 8
            msg.data = bundle
            instance.sendMsg(msg)
        }
    }

    /**
     * A linear search by MAC, run once for every ACTION_FOUND broadcast.
     */
    private fun isExist(address: String): Boolean {
        for (device in devices) {
            if (device.mac == address) {
                return true
            }
        }
        return false
    }

    override fun onDestroy() {
        // The receiver and the Handler subscription are removed before super.onDestroy, so no
        // later broadcast or reply reaches a destroyed activity.
        uninitBroadcast()

        BlueToothPrintManagerThread.delSubscribeHandler(mHandler!!)

        super.onDestroy()
    }

    /**
     * Reads the outer devices list directly instead of keeping its own copy.
     */
    private inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
            return ViewHolder(view)
        }

        @SuppressLint("MissingPermission")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]
            holder.tvDeviceName.text = device.name
            holder.tvDeviceMac.text = device.mac
            // Cancels discovery before connecting; does nothing if the device has no Bluetooth
            // adapter.
            holder.tvDeviceConnect.setOnClickListener {
                val adapter = BluetoothAdapter.getDefaultAdapter() ?: return@setOnClickListener
                adapter.cancelDiscovery()
                val mac = device.mac
                val name = device.name
                connectBTPrinter(name, mac)
            }
        }

        override fun getItemCount(): Int {
            return devices.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
            var tvDeviceMac: TextView = itemView.findViewById(R.id.tv_device_mac)
            var tvDeviceConnect: TextView = itemView.findViewById(R.id.tv_device_connect)
        }
    }

    inner class BluetoothSearchReceiver : BroadcastReceiver() {

        private val strPw = "0000"
        /**
         * Stays 0 until the first DISCOVERY_STARTED arrives, and a DISCOVERY_FINISHED seen while
         * it is 0 never shows the empty label.
         */
        private var startSearchTime: Long = 0L

        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            when (action) {
                BluetoothDevice.ACTION_FOUND -> {
                    if (device == null) return
                    val address = device.address
                    // Discovery can report the same device more than once, and this keeps only the
                    // first report.
                    if (isExist(address)) {
                        return
                    }

                    var name = device.name

                    // Addresses starting with either prefix get a fixed display name in place of
                    // the reported one. All other devices are dropped when their major class is
                    // PHONE.
                    if (address.startsWith("00:02:0A") || address.startsWith("8C:DE:52")) {
                        name = if (address.startsWith("00:02:0A")) {
                            "MPT蓝牙打印机"
                        } else {
                            "佳博蓝牙打印机"
                        }
                    } else {
                        val deviceType = device.bluetoothClass.majorDeviceClass
                        if (deviceType == BluetoothClass.Device.Major.PHONE) {//屏蔽手机类型的设备
                            return
                        }
                    }

                    // device.name can be null, for example when the remote name is not yet known,
                    // so a fixed placeholder is used.
                    if (null == name) {
                        name = "未知设备"
                    }

                    val dev = Device()
                    dev.name = name
                    dev.mac = address
                    devices.add(dev)
                    // Runs again here so the connect action for the stored device appears as soon
                    // as that device is found.
                    checkLatestDevice()
                    adapter.notifyDataSetChanged()
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    startSearchTime = System.currentTimeMillis()
                    binding.tvNoDevice.visibility = View.GONE
                    // Clears the list again here so that scans not started by findDevice also
                    // begin empty.
                    devices.clear()
                    adapter.notifyDataSetChanged()
                    binding.progressFinding.visibility = View.VISIBLE
                    binding.progressFinding.isIndeterminate = true
                    CommonUtils.toast("正在搜索蓝牙打印机，请稍等...")
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    binding.progressFinding.isIndeterminate = false
                    binding.progressFinding.visibility = View.GONE
                    // The empty label needs a recorded start, no devices, and a scan longer than
                    // 11000 ms. For example, a scan started at t that ends at t+12000 with nothing
                    // found shows it; one that ends at t+5000 does not.
                    if (devices.size == 0 && startSearchTime != 0L && System.currentTimeMillis() - startSearchTime > 11000L) {
                        binding.tvNoDevice.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    companion object {

        private const val mRequestPairedAction =
            "android.bluetooth.device.action.PAIRING_REQUEST"
    }


}
