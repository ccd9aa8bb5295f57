/*
 * Covers the agreement link, the push settings page, and the keep-alive page and service under
 * Robolectric. Results are read from views, from started intents and from the notification with id
 * 1001. reset clears the JPush alias and stopped flag that the push test sets, so later tests
 * start with push running and no alias.
 */
package com.velvefen.shopmanager.activities

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.alibaba.fastjson.JSONObject
import com.velvefen.shopmanager.AppStart
import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.TestKit
import com.velvefen.shopmanager.api.UriConstant
import com.velvefen.shopmanager.app.MyApplication
import com.velvefen.shopmanager.keepAlive.KeepAliveService
import com.velvefen.shopmanager.views.AgreementSpan
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingPagesTest {
    /**
     * JUnit builds a new instance for each test, so this is read once per test.
     */
    private val app = MyApplication.instance
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Requires the next started activity to be the app-details settings screen for this package;
     * action and data are compared as one string.
     */
    private fun opensAppSettings(a: Activity) = shadowOf(a).nextStartedActivity.let {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + app.packageName, "${it.action} ${it.data}")
    }
    /**
     * The text of the keep-alive notification with id 1001, or null when that notification is
     * absent.
     */
    private fun keepAliveText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1001)?.extras?.getString(Notification.EXTRA_TEXT)

    @After fun reset() { JPushInterface.alias = null; JPushInterface.stopped = false }

    /**
     * AgreementSpan builds the agreement page URL from agree_info_id and passes the title along.
     * WebPageActivity shows that title and loads that URL. With an empty object, the url ends in
     * id=& and the title extra is an empty string.
     */
    @Test fun agreementSpanOpensTheAgreementPage() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        AgreementSpan(a, JSONObject.parseObject("""{"agree_info_id":7,"title":"用户协议"}""")).onClick(View(a))
        val i = shadowOf(a).nextStartedActivity
        val page = Robolectric.buildActivity(WebPageActivity::class.java, i).setup().get()
        assertEquals("用户协议", page.text(R.id.tv_title))
        assertEquals(UriConstant.AGREE_WEB_URL + "?id=7&isHideTitle=1", shadowOf(page.findViewById<WebView>(R.id.wv_page)).lastLoadedUrl)
        AgreementSpan(a, JSONObject()).onClick(View(a))
        val e = shadowOf(a).nextStartedActivity
        assertEquals(UriConstant.AGREE_WEB_URL + "?id=&isHideTitle=1|", e.getStringExtra("url") + "|" + e.getStringExtra("title"))
    }

    @Test fun pushSettingShowsStatesReconnectsAndOpensSettings() {
        JPushInterface.stopped = true
        // Volume 6 must appear as 6/15 in tv_volume.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        val a = Robolectric.buildActivity(PushSettingActivity::class.java,
            Intent(app, PushSettingActivity::class.java).putExtra("alias", "shop1")).setup().get()
        // In order: push stopped, connected, battery optimization not ignored, and the volume.
        assertEquals(listOf("推送已停止", "已连接", "未忽略（会影响后台接收）", "6/15"),
            listOf(R.id.tv_push_state, R.id.tv_connection_state, R.id.tv_battery_state, R.id.tv_volume).map { a.text(it) })
        // Reconnecting sets the alias from the extra, and the state then reads 推送正常.
        a.findViewById<View>(R.id.btn_reconnect).performClick(); TestKit.idle()
        assertEquals("shop1 推送正常", JPushInterface.alias + " " + a.text(R.id.tv_push_state))
        a.findViewById<View>(R.id.btn_into_setting).performClick()
        opensAppSettings(a)
    }

    @Test fun keepAlivePageGuidesAndServiceHoldsItsNotification() {
        val a = Robolectric.buildActivity(KeepAliveSettingActivity::class.java).setup().get()
        // The keep-alive page shows the background-run title and the battery-optimization text.
        assertTrue(AppStart.describe(a.window.decorView).contains("后台运行设置"))
        assertTrue(AppStart.describe(a.window.decorView).contains("电池优化"))
        a.findViewById<View>(R.id.btn_setting).performClick()
        opensAppSettings(a)
        // startCommand puts up the notification reading 保持后台运行, and destroying the service removes
        // it.
        val c = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
        assertEquals("保持后台运行", keepAliveText())
        c.destroy()
        assertNull(keepAliveText())
    }

    @Test fun keepAliveServiceRestartedStickyWithoutIntent() {
        val s: Service = Robolectric.buildService(KeepAliveService::class.java).create().get()
        // A null intent, as a sticky restart delivers it, still gives START_STICKY and brings up
        // the notification.
        assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 1))
        assertEquals("保持后台运行", keepAliveText())
    }
}
