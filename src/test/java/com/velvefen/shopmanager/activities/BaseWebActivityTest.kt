/*
 * Drives BaseWebActivity through its JavaScript bridge and its web clients under Robolectric. Each
 * effect is checked where Android records it: started activities and services, stored preferences,
 * toasts, dialogs, notifications, the clipboard and the page's last loaded URL. Every test calls
 * start, which clears the global uniqueID, grants the listed permissions and launches the
 * activity. Backend requests go to TestKit's loopback MockWebServer. reset clears the JPush
 * registration id and stops the alert sound, which both live beyond one activity, so one test does
 * not see another's.
 */
package com.velvefen.shopmanager.activities

import android.Manifest.permission.*
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.AlertDialog.*
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
import android.provider.Settings
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BACK
import android.webkit.JsResult
import android.webkit.WebSettings
import android.webkit.WebView
import cn.jpush.android.api.JPushInterface
import com.alibaba.fastjson.JSON
import com.velvefen.shopmanager.AppStart
import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.TestKit
import com.velvefen.shopmanager.TestKit.idle
import com.velvefen.shopmanager.TestKit.waitFor
import com.velvefen.shopmanager.constance.GlobalVariables
import com.velvefen.shopmanager.keepAlive.KeepAliveService
import com.velvefen.shopmanager.push.PushMediaPlayer
import com.velvefen.shopmanager.services.PrintAndNotifyService
import com.velvefen.shopmanager.utils.RemoteSharedPreference as SP
import com.yanzhenjie.permission.bridge.BridgeActivity
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BaseWebActivityTest {
    /**
     * This is a getter, so it always names the application of the current Robolectric test.
     */
    private val app get() = getApplication()
    private lateinit var a: BaseWebActivity
    /**
     * js and page are getters too, so they always refer to the activity from the latest start.
     */
    private val js get() = TestKit.bridge(a)
    private val page get() = TestKit.page(a)

    private fun start(vararg grant: String) {
        // Cleared before every launch, so no value is carried over from an earlier test in the
        // same process.
        GlobalVariables.INSTANCE.uniqueID = null
        shadowOf(app).grantPermissions(*grant)
        a = AppStart.launch().get()
    }
    /**
     * Robolectric removes the intent as it is read, so each call consumes one started activity.
     */
    private fun next() = shadowOf(a).nextStartedActivity
    private fun cls(i: Intent) = i.component!!.className
    /**
     * The latest AlertDialog shown; msg and click both act on it.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun msg() = shadowOf(dialog()).message.toString()
    /**
     * Runs the button's handler, then drains the main looper so that effects the handler posted
     * can be seen.
     */
    private fun click(which: Int) = dialog().getButton(which).performClick().also { idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @After fun reset() { JPushInterface.registrationId = ""; PushMediaPlayer.INSTANCE.stopSound() }

    @Test fun agreements() {
        start()
        assertEquals("0", js.isAgreedAgreements())
        // This one call turns on both the agreement flag and the permission flag.
        js.agreeAgreements()
        assertEquals("1", js.isAgreedAgreements())
        assertEquals("1", js.isAgreePermission())
    }

    /**
     * With agreement stored and is_un_net set, requestPermission runs the start-up work. It binds
     * the device with the JPush registration id, starts both services, asks for notification
     * permission, clears is_un_net and shows a network dialog. The dialog's negative button opens
     * the keep-alive settings. use closes the server when the test ends.
     */
    @Test fun requestPermissionRunsInit() = TestKit.server().use { server ->
        JPushInterface.registrationId = "rid"
        SP.put("agree", true)
        SP.put("is_un_net", true)
        start()
        js.requestPermission()
        idle()
        // Waits up to 5 s for the bind request. If none arrives, the !! throws.
        val bind = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /general/v1/device/bind", "${bind.method} ${bind.path}")
        // The registration id travels in the form-encoded body.
        assertTrue(bind.body.readUtf8().contains("j_push_registration_id=rid"))
        val s = shadowOf(app)
        // Each nextStartedService read consumes one intent, so the pair checks the order:
        // PrintAndNotifyService first, then KeepAliveService.
        assertEquals(listOf(PrintAndNotifyService::class.java.name, KeepAliveService::class.java.name), listOf(cls(s.nextStartedService), cls(s.nextStartedService)))
        assertTrue(POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertFalse(SP.getBoolean("is_un_net"))
        // A dialog whose message starts with 后台网络异常 is shown, and is_un_net is already false.
        assertTrue(msg().startsWith("后台网络异常"))
        click(BUTTON_NEGATIVE)
        assertEquals(KeepAliveSettingActivity::class.java.name, cls(next()))
    }

    @Test fun appFacts() {
        start()
        // This literal has to follow the app's version string.
        assertEquals("3.3.7", js.getAppVersion())
        // The device token is the uniqueID kept in preferences.
        assertEquals(SP.getString("uniqueID"), js.getDeviceToken())
        assertEquals("0", js.oemCode())
        assertEquals("", js.getOemFlag())
        val c = JSON.parseObject(js.getColorPrimary())
        // map(c::getString) reads the three keys in this order, so each colour is compared with
        // its own key.
        assertEquals(listOf("#FF6A00", "#FFA24D", "#E84A1C"), listOf("themeColor", "startColor", "endColor").map(c::getString))
    }

    /**
     * Each bridge call is checked through what it hands to Android: an app-settings intent, the
     * clipboard, a toast, a VIEW intent for the browser, and finishing the activity.
     */
    @Test fun systemActions() {
        start()
        js.goSettingPermission()
        // The data has the form that Uri.fromParts("package", name, null) gives.
        next().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action); assertEquals("package:" + app.packageName, it.dataString) }
        js.cutText("K-1")
        assertEquals("K-1", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // After copying, cutText also shows 复制成功 as a toast.
        assertEquals("复制成功", toast())
        js.showToast("hi")
        assertEquals("hi", toast())
        // isBGRun reports false right after launch.
        assertFalse(js.isBGRun())
        js.tuneUpBrowser("https://x.example/a")
        next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://x.example/a", it.dataString) }
        js.exitApp()
        assertTrue(a.isFinishing)
    }

    /**
     * With CAMERA granted, the argument picks the scanner. A plain value opens ScanActivity, a
     * shop_pay: value opens ReceiptScanActivity, and SPUCodeScan opens SecureScanActivity.
     */
    @Test fun scanning() {
        start(CAMERA)
        js.TwodimensionalCodeScan("code")
        assertEquals(ScanActivity::class.java.name, cls(next()))
        js.TwodimensionalCodeScan("shop_pay:￥12.50")
        // The prefix is stripped: "shop_pay:￥12.50" gives the shop_pay extra "￥12.50".
        next().let { assertEquals(ReceiptScanActivity::class.java.name, cls(it)); assertEquals("￥12.50", it.getStringExtra("shop_pay")) }
        js.SPUCodeScan("spu")
        val scan = next()
        assertEquals(SecureScanActivity::class.java.name, cls(scan))
        // The scan result is escaped before it goes into the javascript: URL. The quote becomes
        // \', the backslash becomes \\, the newline becomes \n and % becomes \x25. So a'b\c, a
        // newline and %41 arrive as one JS string literal.
        shadowOf(a).receiveResult(scan, RESULT_OK, Intent().putExtra("scan_result", "a'b\\c\n%41"))
        // The second argument is the code from the last TwodimensionalCodeScan call; the
        // SPUCodeScan argument does not replace it.
        assertEquals("javascript:appback.setCodeScanValue('a\\'b\\\\c\\n\\x2541','shop_pay:￥12.50')", TestKit.lastJs(a))
    }

    /**
     * A stored canary_o2o value is offered to the page as its cookie, and syncCookie replaces that
     * value. The storage, token and printer calls write straight into RemoteSharedPreference.
     */
    @Test fun cookiesAndStorage() {
        SP.put("canary_o2o", "v1")
        start()
        assertEquals("canary_o2o=v1", js.getCookie())
        js.syncCookie("v2")
        assertEquals("v2", SP.getString("canary_o2o"))
        // This test never stores useJpushAlias, yet it reads "1" after launch.
        assertEquals("1", js.getFromStorage("useJpushAlias"))
        js.putInStorage("k", "v")
        assertEquals("v", js.getFromStorage("k"))
        js.saveToken("t1")
        assertEquals("t1", SP.getString("token"))
        // setBlueToothPrint stores autoPrint and also overwrites token with its second argument.
        js.setBlueToothPrint("1", "t2")
        assertEquals(listOf("1", "t2"), listOf(SP.getString("autoPrint"), SP.getString("token")))
        js.bluetoothPrinterAutoPrint("1")
        assertTrue(SP.getBoolean("auto_blue_connect"))
        // Turning auto-connect on also sends a broadcast whose type extra is
        // PrintAndNotifyService.SET_STATE.
        assertEquals(PrintAndNotifyService.SET_STATE, shadowOf(app).broadcastIntents.last().getStringExtra("type"))
        js.bluetoothPrinterAutoPrint("0")
        assertFalse(SP.getBoolean("auto_blue_connect"))
    }

    @Test fun weixinPay() {
        start()
        js.weixinPay("https://pay.example/h5")
        // The pay URL loads in the second WebView, wv_pay, not in the main page.
        assertEquals("https://pay.example/h5", shadowOf(a.findViewById<WebView>(R.id.wv_pay)).lastLoadedUrl)
    }

    /**
     * sendNotify posts a notification titled by its first argument and starts the alert sound.
     * stopSound stops the sound. cancelNotify removes the notification again.
     */
    @Test fun soundsAndNotifications() {
        start()
        Robolectric.setupService(PrintAndNotifyService::class.java)
        TestKit.alertSoundPlays()
        // titles and playing are lambdas, so each assertion reads the state at that moment.
        val titles = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString("android.title") } }
        val playing = { PushMediaPlayer.INSTANCE.isPlaying }
        js.sendNotify("title", "content", "task", 5, true)
        idle()
        assertTrue("title" in titles() && playing())
        js.stopSound()
        assertFalse(playing())
        js.playSound("u", 2)
        idle()
        js.stopSound()
        // Running 6 s of queued work checks that nothing posted by playSound starts the sound
        // again after stopSound.
        idle(6000)
        assertFalse(playing())
        js.cancelNotify()
        assertFalse("title" in titles())
    }

    /**
     * imageDownload fetches the URL from the loopback server and inserts one row into the external
     * images. It writes the image to that row's stream and then shows a dialog saying 已保存到相册.
     */
    @Test fun imageDownload() = TestKit.server().use { server ->
        val png = Buffer().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) }
        server.enqueue(MockResponse().setBody(png))
        // External storage is reported as mounted before launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        start()
        val out = ByteArrayOutputStream()
        // A stream is registered at EXTERNAL_CONTENT_URI/1, the uri the first insert is expected
        // to return, so the written bytes land in out.
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse("$EXTERNAL_CONTENT_URI/1"), out)
        js.imageDownload(server.url("/a.png").toString())
        // The download answers on another thread, so waitFor keeps idling the looper until the
        // dialog exists.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("已保存到相册", msg())
        assertEquals(EXTERNAL_CONTENT_URI, shadowOf(a.contentResolver).insertStatements.single().uri)
        assertTrue(out.size() > 0)
    }

    @Test fun pushSetting() {
        start()
        js.presentPushSettingVC(arrayOf("alias1"))
        // The alias in the array arrives at PushSettingActivity as the alias extra.
        next().let { assertEquals(PushSettingActivity::class.java.name, cls(it)); assertEquals("alias1", it.getStringExtra("alias")) }
    }

    /**
     * Takes the page's file chooser through four rounds, each recorded in got. Cancelling gives
     * null. Picking from the gallery gives the chosen uri. The camera with permission denied gives
     * null. The camera with permission granted gives the photo uri.
     */
    @Test fun fileChooser() {
        start(READ_MEDIA_IMAGES)
        val got = mutableListOf<List<Uri>?>()
        val chrome = shadowOf(page).webChromeClient
        // Each callback appends its array as a list, or null, so the index in got counts the
        // rounds.
        chrome.onShowFileChooser(page, { got += it?.toList() }, null)
        // The negative button cancels the choice dialog, and the callback gets null.
        click(BUTTON_NEGATIVE)
        assertEquals(listOf(null), got)
        chrome.onShowFileChooser(page, { got += it?.toList() }, null)
        idle(600) // PictureSelector drops calls within 600 ms of boot as double clicks
        // Item 1 is the gallery, which answers with an ACTION_PICK intent.
        shadowOf(dialog()).clickOnItem(1)
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val pick = next()
        assertEquals(Intent.ACTION_PICK, pick.action)
        val image = Uri.parse("$EXTERNAL_CONTENT_URI/5")
        // The picked uri is returned as the result's data and reaches the page unchanged.
        shadowOf(a).receiveResult(pick, RESULT_OK, Intent().setData(image))
        waitFor { got.size > 1 }
        assertEquals(listOf(image), got[1])
        // Opens the chooser again, waits the 600 ms, picks item 0 and returns the intent started.
        // That intent is the permission BridgeActivity while CAMERA is not granted, and the camera
        // intent once it is.
        val openCamera = { chrome.onShowFileChooser(page, { got += it?.toList() }, null); idle(600)
            shadowOf(dialog()).clickOnItem(0); waitFor { shadowOf(a).peekNextStartedActivity() != null }; next() }
        // BridgeActivity is built from that intent, and its setup asks Android for the
        // permissions.
        val ask = Robolectric.buildActivity(BridgeActivity::class.java, openCamera()).setup().get()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next().action)
        // Request code 1 with CAMERA denied makes the chooser answer null.
        ask.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { got.size > 2 }
        assertNull(got[2])
        shadowOf(app).grantPermissions(CAMERA)
        val camera = openCamera()
        // The camera intent carries the target uri in EXTRA_OUTPUT. Its DATA column gives the file
        // path where the photo is written.
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The parent directories are created so the PNG can be written to that path.
        val file = a.contentResolver.query(photo, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); File(it.getString(0)).apply { parentFile!!.mkdirs() } }
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(camera, RESULT_OK, Intent())
        waitFor { got.size > 3 }
        // The page receives the same uri that was handed to the camera.
        assertEquals(listOf(photo), got[3])
    }

    /**
     * Checks the page's settings and clients. Mixed content is never allowed, and a load error
     * shows a toast. tel, sms and other app schemes leave the WebView as intents, while https
     * stays inside it. Back walks the history before it asks to quit. JS alert and confirm dialogs
     * settle their JsResult.
     */
    @Test fun pageLinks() {
        start()
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.settings.mixedContentMode)
        val client = shadowOf(page).webViewClient
        // shouldInterceptRequest returns null for an ordinary script, so the WebView loads it
        // itself.
        assertNull(client.shouldInterceptRequest(page, "https://x.example/a.js"))
        assertNull(toast())
        // An error reported for the page's own url makes the activity show 请检查网络 as a toast.
        client.onReceivedError(page, -2, "", a.url)
        assertEquals("请检查网络", toast())
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:10086"))
        next().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:10086", it.dataString) }
        assertTrue(client.shouldOverrideUrlLoading(page, "sms:10086?body=hi"))
        // sms: becomes smsto:, and the body query moves into the sms_body extra. Without a query,
        // no extra is set.
        next().let { assertEquals("smsto:10086", it.dataString); assertEquals("hi", it.getStringExtra("sms_body")) }
        assertTrue(client.shouldOverrideUrlLoading(page, "sms:10086"))
        next().let { assertEquals("smsto:10086", it.dataString); assertFalse(it.hasExtra("sms_body")) }
        assertTrue(client.shouldOverrideUrlLoading(page, "weixin://pay"))
        // Other app schemes go to Android as an intent carrying the same uri.
        assertEquals("weixin://pay", next().dataString)
        // false keeps https navigation inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://x.example/"))
        val back = { a.onKeyDown(KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_BACK)) }
        // Two history entries let the page go back, so the first back navigates and shows no
        // dialog.
        listOf(a.url, "https://x.example/shop/goodsList").forEach(shadowOf(page)::pushEntryToHistory)
        assertTrue(back() && ShadowAlertDialog.getLatestAlertDialog() == null)
        assertEquals(a.url, page.url)
        val chrome = shadowOf(page).webChromeClient
        // Each JsResult gets an empty receiver; its state is read afterwards.
        val alert = JsResult {}
        val confirm = JsResult {}
        chrome.onJsAlert(page, null, "alert", alert)
        click(BUTTON_POSITIVE)
        chrome.onJsConfirm(page, null, "confirm", confirm)
        // The confirm dialog's neutral button cancels its JsResult, which wasCancelled then
        // reports.
        click(BUTTON_NEUTRAL)
        assertTrue(alert.result && shadowOf(confirm).wasCancelled())
        // With no history left, back asks 是否退出应用？. Confirming stops PrintAndNotifyService and
        // finishes the activity.
        assertTrue(back())
        assertEquals("是否退出应用？", msg())
        click(BUTTON_POSITIVE)
        assertEquals(PrintAndNotifyService::class.java.name, cls(shadowOf(app).nextStoppedService))
        assertTrue(a.isFinishing)
    }
}
