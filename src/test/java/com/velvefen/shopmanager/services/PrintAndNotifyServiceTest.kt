/*
 * Checks PrintAndNotifyService's foreground status notification, whose text joins a network, a
 * push and a Bluetooth part. It also checks the service's shutdown paths. The close action unbinds
 * the device on the server and clears the stored login before the service stops itself. The close
 * service request stops the service, so that destroying it kills the process. A last test checks
 * that the crash handler restarts BaseWebActivity; Bluetooth and the JPush alias are reset after
 * each test.
 */
package com.velvefen.shopmanager.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import cn.jpush.android.api.JPushInterface
import com.velvefen.shopmanager.TestKit
import com.velvefen.shopmanager.activities.BaseWebActivity
import com.velvefen.shopmanager.app.MyApplication
import com.velvefen.shopmanager.btprint.BlueToothPrintManagerThread
import com.velvefen.shopmanager.utils.RemoteSharedPreference
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import unnamed.MyUncaughtExceptionHandler
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PrintAndNotifyServiceTest {
    private val app = MyApplication.instance
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun text() = nm.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun create() = Robolectric.buildService(PrintAndNotifyService::class.java).create()

    @After fun reset() { BlueToothPrintManagerThread.quitThread(); JPushInterface.alias = null }

    @Test fun statusNotificationFollowsNetworkPushAndBluetooth() {
        // The service runs in the foreground under notification 1, and at first only the network
        // part is shown.
        assertEquals(1, shadowOf(create().get()).lastForegroundNotificationId)
        assertEquals("网络:正常", text())
        PrintAndNotifyService.notifyState(app); TestKit.idle()
        assertEquals("网络:正常，推送:正常", text())
        val posted = nm.getNotification(1)
        PrintAndNotifyService.notifyState(app); TestKit.idle()
        // Sending an unchanged state keeps the same posted notification object, so nothing is
        // reposted.
        assertSame(posted, nm.getNotification(1))
        PrintAndNotifyService.sendPushState(app, false); TestKit.idle()
        assertEquals("网络:正常，推送:异常", text())
        // Turning on automatic Bluetooth connection and then advancing the clock 15 s makes the
        // text gain a Bluetooth part, and the network part changes as well.
        RemoteSharedPreference.put("auto_blue_connect", true)
        TestKit.idle(15000)
        TestKit.waitFor(30) { text() == "网络:异常，推送:正常，蓝牙:未连接" }
    }

    @Test fun closeActionLogsOutAndCloseServiceEndsTheProcess() {
        val server = TestKit.server().apply { enqueue(MockResponse()) }
        try {
            for ((k, v) in listOf("token" to "t", "autoPrint" to "1", "jPushId" to "j", "gPushId" to "g", "alias" to "a")) RemoteSharedPreference.put(k, v)
            val c = create()
            // the logout thread waits for the preferences' lock: the service stops only after the logout
            val sp = RemoteSharedPreference::class.java.getDeclaredField("sp").apply { isAccessible = true }.get(RemoteSharedPreference)
            synchronized(sp.javaClass.getDeclaredField("mLock").apply { isAccessible = true }.get(sp)) {
                PrintAndNotifyService.sendCloseAction(app); TestKit.idle()
                assertFalse(shadowOf(c.get()).isStoppedBySelf)
            }
            TestKit.waitFor { shadowOf(c.get()).isStoppedBySelf }
            assertNull(nm.getNotification(1))
            val req = server.takeRequest(5, TimeUnit.SECONDS)!!
            // The unbind request carries the stored token as Authorization.
            assertEquals("POST /general/v1/device/unBind t", "${req.method} ${req.path} ${req.getHeader("Authorization")}")
            // The stored ids and alias are sent as form fields, in this order.
            assertTrue(req.body.readUtf8().endsWith("j_push_registration_id=j&gt_push_registration_id=g&alias=a"))
            // The login and auto print values are cleared only after the request has been made.
            TestKit.waitFor { RemoteSharedPreference.getString("token") + RemoteSharedPreference.getString("autoPrint") == "" }
            PrintAndNotifyService.sendCloseService(app)
            assertEquals(PrintAndNotifyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            // Destroying the service after sendCloseService kills the process.
            c.destroy()
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        } finally { server.shutdown() }
    }

    @Test fun crashHandlerRestartsTheMainScreen() {
        create()
        val f = MyUncaughtExceptionHandler::class.java.getDeclaredField("defaultUncaughtExceptionHandler").apply { isAccessible = true }
        val bugly = f.get(null)
        // The stored default handler is cleared for this call and put back in finally, so later
        // tests keep it.
        f.set(null, null)
        try { MyUncaughtExceptionHandler.uncaughtException(Thread.currentThread(), RuntimeException()) } finally { f.set(null, bugly) }
        TestKit.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(BaseWebActivity::class.java.name, i.component!!.className)
        // Only the NEW_TASK bit is checked, so other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
