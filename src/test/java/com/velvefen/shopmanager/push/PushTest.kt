/*
 * Plays both push services against the app. JPush messages go through
 * PushMessageReceiver.onMessage and Getui ones through MyGTIntentService.onReceiveMessageData.
 * Each test checks a part of the handling: the alert sound on PushMediaPlayer, the onPush script
 * handed to the page, notifications, duplicate suppression, registration binding, or the alias
 * state shown in the service's status notification. The JPush SDK keeps its state in static
 * fields, and the player and GlobalVariables.printed are singletons, so @After puts all of them
 * back. start() must run before any check that needs the page or the status notification.
 */
package com.velvefen.shopmanager.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.velvefen.shopmanager.AppStart
import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.TestKit
import com.velvefen.shopmanager.activities.BaseWebActivity
import com.velvefen.shopmanager.app.MyApplication
import com.velvefen.shopmanager.btprint.BlueToothPrintManagerThread
import com.velvefen.shopmanager.constance.GlobalVariables
import com.velvefen.shopmanager.push.getui.MyGTIntentService
import com.velvefen.shopmanager.push.jpush.PushMessageReceiver
import com.velvefen.shopmanager.services.PrintAndNotifyService
import com.velvefen.shopmanager.utils.RemoteSharedPreference
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Getters, so each use reads the current application, notification manager and player state.
     */
    private val app get() = MyApplication.instance
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val playing get() = PushMediaPlayer.INSTANCE.isPlaying

    private fun start(): BaseWebActivity = AppStart.launch().get().also {
        TestKit.bridge(it).requestPermission(); TestKit.idle()
        Robolectric.buildService(PrintAndNotifyService::class.java).create(); TestKit.idle()
    }
    /**
     * The receiver reads the message JSON from extra.
     */
    private fun jpush(extra: String) = PushMessageReceiver().onMessage(app, CustomMessage().also { it.extra = extra })
    /**
     * The Getui payload is passed as bytes; the task id defaults to t and the message id is always
     * m.
     */
    private fun getui(p: String, task: String = "t") = MyGTIntentService().onReceiveMessageData(app, GTTransmitMessage(task, "m", p.toByteArray()))
    /**
     * Text of notification 1, the service's status notification, whose end shows the push state.
     */
    private fun hint() = nm.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Before fun sound() = TestKit.alertSoundPlays()
    @After fun reset() {
        // These objects outlive a test, so leftovers would change the next test's alerts and alias
        // checks.
        PushMediaPlayer.INSTANCE.stopSound(); GlobalVariables.printed.clear(); BlueToothPrintManagerThread.quitThread()
        JPushInterface.alias = null; JPushInterface.stopped = false; JPushInterface.registrationId = ""
    }

    @Test fun jpushMessageAlertsAndReachesPage() {
        val a = start()
        val p = """{"event":"order","order_id":"j1","push_time":"1"}"""
        jpush(p); TestKit.idle()
        assertTrue(playing)
        // Quotes are backslash-escaped inside the single-quoted argument, so {"event" reaches the
        // page as {\"event\".
        assertEquals("javascript:appback.onPush('" + p.replace("\"", "\\\"") + "')", TestKit.lastJs(a))
    }

    @Test fun getuiMessageNotifiesAndTapOpensMainScreen() {
        val a = start()
        // A first Getui message alerts and reaches the page just as a JPush one does.
        getui("""{"order_id":"g1","title":"新订单","body":"3号桌"}""", "t1"); TestKit.idle()
        assertTrue(playing)
        assertTrue(TestKit.lastJs(a)!!.contains("g1"))
        getui("""{"order_id":"g2","title":"退款","body":"5号桌"}""", "t2"); TestKit.idle()
        // The second message's title and body are posted as notification 3.
        val n = nm.getNotification(3)
        assertEquals("退款", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("5号桌", n.extras.getString(Notification.EXTRA_TEXT))
        shadowOf(app).clearNextStartedActivities()
        n.contentIntent.send()
        // The tap goes through a PendingIntent, so the test waits for the started activity rather
        // than reading it at once.
        TestKit.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(BaseWebActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Only the second message's task logs a 60002 feedback; the first message logs none with
        // that action.
        assertEquals(listOf("feedback t2 m 60002"), ShadowLog.getLogsForTag("PushManager").map { it.msg }.filter { it.endsWith("60002") })
    }

    @Test fun sameMessageOnBothChannelsAlertsOnce() {
        val p = """{"event":"order","order_id":"d1","push_time":"9","pay_time":5,"title":"t","body":"b"}"""
        jpush(p); TestKit.idle(); assertTrue(playing); PushMediaPlayer.INSTANCE.stopSound()
        // The same payload arriving on the other channel is recognised and does not alert.
        getui(p); TestKit.idle(); assertFalse(playing)
        // A different pay_time makes it count as a new message.
        getui(p.replace("\"pay_time\":5", "\"pay_time\":6")); TestKit.idle(); assertTrue(playing)
        for (i in 1..50) jpush("""{"order_id":"x$i"}""")
        // After 50 other ids, p alerts again, so the remembered messages do not reach back that
        // far. No idle is needed because the alert starts inside onMessage.
        PushMediaPlayer.INSTANCE.stopSound(); jpush(p); assertTrue(playing)
        // A payload that is not JSON throws out of onMessage and plays nothing.
        PushMediaPlayer.INSTANCE.stopSound(); assertThrows(Exception::class.java) { jpush("hello") }; assertFalse(playing)
    }

    @Test fun registrationIdsAreStoredAndBound() {
        val server = TestKit.server()
        try {
            // One reply for each of the three bind requests.
            repeat(3) { server.enqueue(MockResponse()) }
            // The SDK already holds jr0 and the agreement flag is set, so the launch binds that
            // id.
            JPushInterface.registrationId = "jr0"; RemoteSharedPreference.put("agree", true)
            AppStart.launch()
            assertEquals("jr0", RemoteSharedPreference.getString("jPushId"))
            PushMessageReceiver().onRegister(app, "jr1")
            MyGTIntentService().onReceiveClientId(app, "gc1")
            assertEquals("jr1", RemoteSharedPreference.getString("jPushId"))
            assertEquals("gc1", RemoteSharedPreference.getString("gPushId"))
            val forms = List(3) { server.takeRequest(5, TimeUnit.SECONDS)!! }.map {
                assertEquals("POST /general/v1/device/bind", it.method + " " + it.path)
                // The body is form-encoded, and values are compared without URL decoding.
                it.body.readUtf8().split("&").associate { kv -> kv.substringBefore("=") to kv.substringAfter("=") }
            }
            val f = { j: String, g: String -> mapOf("device_token" to GlobalVariables.INSTANCE.uniqueID, "j_push_registration_id" to j, "gt_push_registration_id" to g, "alias" to "") }
            // Each bind carries only the id that changed, with the other id and the alias empty.
            // The forms are compared as a set because their order is not fixed.
            assertEquals(setOf(f("jr0", ""), f("jr1", ""), f("", "gc1")), forms.toSet())
        } finally { server.shutdown() }
    }

    @Test fun topicsSetAliasAndPushStateShowsInService() {
        val a = start(); val b = TestKit.bridge(a)
        // The first topic becomes the JPush alias and is stored together with the phone number.
        b.subscribeTopics(arrayOf("shop7"), "13800000000"); TestKit.idle()
        assertEquals("shop7", JPushInterface.alias)
        assertEquals("shop7 13800000000", RemoteSharedPreference.getString("alias") + " " + RemoteSharedPreference.getString("userTel"))
        assertTrue(hint().endsWith("推送:正常"))
        // An alias result with error code 6002 marks push as failing.
        PushMessageReceiver().onAliasOperatorResult(app, JPushMessage("shop7", 6002, 100)); TestKit.idle()
        assertTrue(hint().endsWith("推送:异常"))
        // checkPush brings the state back to normal; the SDK's own alias results always carry
        // error code 0.
        BaseWebActivity.checkPush(app); TestKit.idle()
        assertTrue(hint().endsWith("推送:正常"))
        PushMessageReceiver().onAliasOperatorResult(app, JPushMessage(null, 6002, 100))
        // With the alias cleared and push stopped, notifyState restores the stored alias and
        // resumes push.
        JPushInterface.alias = null; JPushInterface.stopped = true
        PrintAndNotifyService.notifyState(app); TestKit.idle()
        assertEquals("shop7", JPushInterface.alias); assertFalse(JPushInterface.stopped)
        assertTrue(hint().endsWith("推送:正常"))
        // Unsubscribing clears the alias, the stored alias and the token, and stops the service.
        b.saveToken("tk"); b.unsubscribeTopics(arrayOf("shop7")); TestKit.idle()
        assertNull(JPushInterface.alias)
        assertEquals("", RemoteSharedPreference.getString("alias") + RemoteSharedPreference.getString("token"))
        assertEquals(PrintAndNotifyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
