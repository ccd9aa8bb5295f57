/*
 * Exercises BTPrinterManagerActivity together with BlueToothPrintManagerThread under Robolectric's
 * shadow Bluetooth adapter. Discovery is faked by broadcasting ACTION_FOUND and related intents.
 * The device list is read by binding each adapter row by hand, and the print thread is driven with
 * numbered messages. Bluetooth and notification permissions are granted before each test.
 * Afterwards every opened screen is destroyed and TestKit.endPrinter ends any connection and the
 * thread, so no printer state reaches the next test.
 */
package com.velvefen.shopmanager.btprint

import android.Manifest.permission.*
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothAdapter.*
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.*
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Message
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvefen.shopmanager.AppStart
import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.TestKit
import com.velvefen.shopmanager.databinding.ActivityBtprinterManagerBinding
import com.velvefen.shopmanager.services.PrintAndNotifyService
import com.velvefen.shopmanager.utils.RemoteSharedPreference
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class BTPrinterScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val bt get() = BluetoothAdapter.getDefaultAdapter()
    private val screens = mutableListOf<ActivityController<BTPrinterManagerActivity>>()
    /**
     * The print thread's class-level object, giving access to instance, isConnected and
     * quitThread.
     */
    private val T = BlueToothPrintManagerThread
    /**
     * P is the address saved and connected as the printer.
     */
    private val P = "12:34:56:78:9A:BC"

    @Before fun grant() = shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, POST_NOTIFICATIONS)

    @After fun tearDown() {
        screens.forEach { it.destroy() }
        TestKit.endPrinter()
    }

    /**
     * Posts a message with this what and obj to the running print thread; it throws when no thread
     * exists.
     */
    private fun send(what: Int, obj: Any? = null) = T.instance!!.sendMsg(Message.obtain().also { it.what = what; it.obj = obj })

    /**
     * Gives the shadow device an optional name and, when cls is set, a BluetoothClass built by
     * reflection from that int.
     */
    private fun dev(mac: String, name: String? = null, cls: Int? = null) = bt.getRemoteDevice(mac).also { d ->
        shadowOf(d).setName(name)
        cls?.let { shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.java, it))) }
    }

    /**
     * EXTRA_DEVICE carries the device, and 100 ms of looper time lets the receivers handle it.
     */
    private fun cast(action: String, d: BluetoothDevice? = null) { app.sendBroadcast(Intent(action).putExtra(EXTRA_DEVICE, d)); TestKit.idle(100) }

    /**
     * Each opened screen is kept in screens so that tearDown destroys it.
     */
    private fun open(i: Intent = Intent(app, BTPrinterManagerActivity::class.java)) =
        Robolectric.buildActivity(BTPrinterManagerActivity::class.java, i).setup().also { screens += it }.get().binding

    /**
     * rows builds and binds one holder of view type 0 per adapter position, giving the item views
     * the list would show.
     */
    @Suppress("UNCHECKED_CAST")
    private fun rows(b: ActivityBtprinterManagerBinding) = (b.recyclerView.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)
        .let { a -> (0 until a.itemCount).map { i -> a.createViewHolder(b.recyclerView, 0).also { a.bindViewHolder(it, i) }.itemView } }

    private fun shown(v: View) = v.visibility == View.VISIBLE
    /**
     * A preferences file separate from RemoteSharedPreference's, which holds the saved printer
     * address.
     */
    private fun prefs() = app.getSharedPreferences("lingdiansettingfile", Context.MODE_PRIVATE)
    /**
     * Drains the main looper, then pops the next started activity and requires it to be the
     * printer screen.
     */
    private fun started() = TestKit.idle().let { shadowOf(app) }.nextStartedActivity.also { assertEquals(BTPrinterManagerActivity::class.java.name, it.component!!.className) }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Saving P and creating PrintAndNotifyService makes the print thread connect. The wait ends
     * once the thread is connected and has an address.
     */
    private fun serviceConnects() {
        prefs().edit().putString("lingdianbtprinteraddress", P).commit()
        Robolectric.buildService(PrintAndNotifyService::class.java).create()
        TestKit.waitFor { T.isConnected() && T.instance!!.connectedDeviceAddress != null }
    }

    /**
     * startBa on the page opens the printer screen, which shows 请打开蓝牙 as a toast while Bluetooth
     * is off. Once Bluetooth is on, refresh starts discovery. Found devices are de-duplicated and
     * filtered. The first two are listed under printer names that differ from their Bluetooth
     * names, the 0x020C device named Phone is left out, and the unnamed 0x0680 device shows as
     * 未知设备.
     */
    @Test fun screenOpensScansAndListsPrinters() {
        val main = AppStart.launch().get()
        TestKit.bridge(main).startBa()
        val b = open(started())
        assertEquals("请打开蓝牙", ShadowToast.getTextOfLatestToast())
        shadowOf(bt).setEnabled(true)
        b.btnRefresh.performClick()
        assertTrue(bt.isDiscovering)
        val mpt = dev("00:02:0A:00:00:01")
        listOf(mpt, mpt, dev("8C:DE:52:00:00:02", "GP"), dev("11:22:33:44:55:66", "Phone", 0x020C),
            dev("AA:BB:CC:DD:EE:FF", null, 0x0680)).forEach { cast(ACTION_FOUND, it) }
        val rows = rows(b).map { it.findViewById<TextView>(R.id.tv_device_name).text.toString() + " " + it.findViewById<TextView>(R.id.tv_device_mac).text }
        assertEquals(listOf("MPT蓝牙打印机 00:02:0A:00:00:01", "佳博蓝牙打印机 8C:DE:52:00:00:02", "未知设备 AA:BB:CC:DD:EE:FF"), rows)
        cast(ACTION_DISCOVERY_STARTED)
        // the scan is timed on the wall clock, which Robolectric does not move: start it 12 s earlier
        val r = BTPrinterManagerActivity::class.java.getDeclaredField("mBroadcastReceiver").apply { isAccessible = true }.get(screens.last().get())
        r.javaClass.getDeclaredField("startSearchTime").apply { isAccessible = true }.setLong(r, System.currentTimeMillis() - 12000)
        cast(ACTION_DISCOVERY_FINISHED)
        // tvNoDevice is shown once the backdated scan finishes.
        assertTrue(shown(b.tvNoDevice))
    }

    /**
     * Connecting from a found row shows the connected section and hides the others. It records the
     * name and MAC in RemoteSharedPreference and the address in lingdiansettingfile, and the
     * bridge then reports the name. After a disconnect, a reconnect from the latest-device row on
     * SDK 30 first shows a retry toast and then the connect-failure dialog.
     */
    @Test fun connectKeepsThePrinterElseRetriesThenFails() {
        shadowOf(bt).setEnabled(true)
        val main = AppStart.launch().get()
        var b = open()
        val p = dev(P, "P1", 0x0680)
        cast(ACTION_FOUND, p)
        // Row 0 is P, the only device found.
        rows(b)[0].findViewById<View>(R.id.tv_device_connect).performClick()
        TestKit.waitFor { shown(b.rlConnectedDevice) }
        assertFalse(shown(b.rlOtherDevice))
        assertEquals("P1 $P", RemoteSharedPreference.getString("LATEST_DEVICE_NAME") + " " + RemoteSharedPreference.getString("LATEST_DEVICE_MAC"))
        assertEquals(P, prefs().getString("lingdianbtprinteraddress", null))
        assertEquals("P1", TestKit.bridge(main).currentConnectedBTPrinter())
        send(9); TestKit.waitFor { !T.isConnected() } // closes the shadow socket: later connects fail
        // The first screen is destroyed and removed from the list, so tearDown does not destroy it
        // again.
        screens.removeAt(0).destroy()
        b = open(); cast(ACTION_FOUND, p)
        // below Android 12 the row asks for location, as the scan does, not the Android 12 scan permission
        shadowOf(app).denyPermissions(BLUETOOTH_SCAN); shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Build.VERSION is shared by all later tests, so SDK_INT is changed only for this click
        // and set back in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try { b.tvLatestDeviceAction.performClick() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        TestKit.waitFor { ShadowToast.getTextOfLatestToast() == LingDianPrintConstant.cRetryConnectBTPrinter }
        // The failure dialog comes after the retries, so this wait allows 10 s.
        TestKit.waitFor(10) { shadowOf(dialog()).message == LingDianPrintConstant.cBTPrinterConnectFail }
    }

    /**
     * Disconnecting on the screen removes the saved address, shows the other-devices section and
     * starts discovery again. The thread then drops its link, so the bridge reports an empty name.
     */
    @Test fun disconnectForgetsThePrinterAndScansAgain() {
        val main = AppStart.launch().get()
        serviceConnects()
        val b = open()
        // With a printer already connected, the screen opens on the connected section and does not
        // scan.
        assertTrue(shown(b.rlConnectedDevice) && !bt.isDiscovering)
        b.tvConnectedDeviceDisconnect.performClick()
        assertNull(prefs().getString("lingdianbtprinteraddress", null))
        assertTrue(shown(b.rlOtherDevice) && !shown(b.rlConnectedDevice) && bt.isDiscovering)
        TestKit.waitFor { !T.isConnected() && TestKit.bridge(main).currentConnectedBTPrinter() == "" }
    }

    /**
     * An ACL disconnect from another device leaves the link up. One from P makes the thread try to
     * reconnect, and when that fails a dialog asks whether to reconnect. Its positive button opens
     * the printer screen.
     */
    @Test fun droppedPrinterLinkThatStaysOffAsksToReconnect() {
        serviceConnects()
        val main = AppStart.launch().get()
        TestKit.bridge(main).requestPermission(); TestKit.idle()
        // The 300 ms sleep gives the print thread time to react before the check that it stayed
        // connected.
        cast(ACTION_ACL_DISCONNECTED, dev("00:11:22:33:44:55")); Thread.sleep(300)
        assertTrue(T.isConnected())
        cast(ACTION_ACL_DISCONNECTED, dev(P)) // the shadow socket is closed: the reconnect fails
        TestKit.waitFor { dialog()?.isShowing == true }
        assertFalse(T.isConnected())
        assertEquals("上次连接的打印机设备已断开，请确认是否重连？", shadowOf(dialog()).message)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Requires the positive button to have started BTPrinterManagerActivity.
        started()
    }
}
