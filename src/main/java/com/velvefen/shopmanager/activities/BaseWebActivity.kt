/*
 * Hosts the shop's web pages in an AgentWeb WebView and bridges them to native features such as
 * push, Bluetooth printing, code scanning, notifications, file picking and image saving. onCreate
 * sets up preferences and, if the user has already agreed, push. Each window focus change posts
 * initWebView, which runs only once; it sets cookies, settings and the user agent and exposes
 * WebAppInterface to the page as "lingdian". The page drives the rest through that bridge, and its
 * requestPermission call triggers init, which starts the services and registers ActivityReceiver.
 * Native code reports back by sending RECEIVE_MESSAGE broadcasts with a "type" extra, which the
 * receiver turns into javascript: calls on the page's appback object. Most state shared with other
 * components lives in RemoteSharedPreference under keys such as "agree", "alias", "token" and
 * "canary_o2o".
 */
package com.velvefen.shopmanager.activities

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.jpush.android.api.JPushInterface

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.igexin.sdk.PushManager
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.api.OkHttpApi
import com.velvefen.shopmanager.app.MyApplication
import com.velvefen.shopmanager.btprint.BTPrinterManagerActivity
import com.velvefen.shopmanager.constance.GlobalVariables
import com.velvefen.shopmanager.databinding.ActivityWebBinding
import com.velvefen.shopmanager.keepAlive.KeepAliveService
import com.velvefen.shopmanager.push.PushMediaPlayer
import com.velvefen.shopmanager.push.PushUtils
import com.velvefen.shopmanager.push.jpush.TagAliasOperatorHelper
import com.velvefen.shopmanager.services.PrintAndNotifyService
import com.velvefen.shopmanager.utils.AliLogSaveUtil
import com.velvefen.shopmanager.utils.AndroidBug5497Workaround
import com.velvefen.shopmanager.utils.CommonUtils
import com.velvefen.shopmanager.utils.FileUtils
import com.velvefen.shopmanager.utils.PermissionNotifyPop
import com.velvefen.shopmanager.utils.PermissionNotifyType
import com.velvefen.shopmanager.utils.PermissionPageManagement
import com.velvefen.shopmanager.utils.RemoteSharedPreference
import com.velvefen.shopmanager.views.WebLayout
import com.kongzue.dialog.v3.BottomMenu
import com.kongzue.dialog.v3.MessageDialog
import com.luck.lib.camerax.SimpleCameraX
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.utils.SandboxTransformUtils
import com.tencent.bugly.crashreport.CrashReport
import com.yanzhenjie.permission.AndPermission

import java.io.File

import permissions.dispatcher.ktx.constructPermissionsRequest

import unnamed.MyUncaughtExceptionHandler

class BaseWebActivity : AppCompatActivity() {

    /**
     * Holds the argument string from the last TwodimensionalCodeScan call; setScanner sends it
     * back to the page as the second argument of appback.setCodeScanValue.
     */
    var scanArgument: String = ""
    /**
     * Both views are looked up in initView after the web setup; wvPay is the view weixinPay loads
     * payment URLs into.
     */
    var webView: WebView? = null
    var wvPay: WebView? = null

    /**
     * Set by initWebView the first time it runs, so later focus changes that post initWebView
     * again do nothing.
     */
    var isMainReset = false
    /**
     * Reset to true each time weixinPay starts loading a new payment URL.
     */
    var firstVisitWXH5PayUrl = true

    /**
     * Guards initPush, which can be reached from both onCreate and init, so push SDK setup and
     * device binding happen at most once per activity.
     */
    private var isInit: Boolean = false
    /**
     * Guards init; unsubscribeTopics clears it so that a later requestPermission from the page
     * runs the whole init sequence again.
     */
    private var alreadyInited: Boolean = false
    /**
     * Main-looper handler that is passed to PushUtils for setting and unsetting topics.
     */
    private val pushHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set by the first onReceivedError; both error branches still stop and clear the view.
     */
    private var error = false

    private var mUploadCallbackAboveL: ValueCallback<Array<Uri>>? = null

    /**
     * Obtained in onCreate and used by cutText; it stays null until onCreate has run.
     */
    private var clipboard: ClipboardManager? = null
    /**
     * Index page URL read from resources on each access; it is used for the first load, for cookie
     * syncing and by getCookie.
     */
    val url: String
        get() = resources.getString(R.string.url_index)

    /**
     * Every helper below sends the same RECEIVE_MESSAGE action and differs only in the "type"
     * extra, which ActivityReceiver compares against these constants. The constants are built from
     * MyApplication.instance when the class is first loaded, so that instance must already exist
     * by then.
     */
    companion object {
        val RECEIVE_MESSAGE: String =
            MyApplication.instance.getPackageName() + ".RECEIVE_MESSAGE"
        val RECEIVE_MESSAGE_TYPE_PRINT: String =
            MyApplication.instance.getPackageName() + ".RECEIVE_MESSAGE_ACTION_PRINT"

        val RECEIVE_MESSAGE_TYPE_AUTO_FILL: String =
            MyApplication.instance.getPackageName() + ".RECEIVE_MESSAGE_ACTION_AUTO_FILL"

        val RECEIVE_MESSAGE_TYPE_BLUE_NAME: String =
            MyApplication.instance.getPackageName() + ".RECEIVE_MESSAGE_ACTION_BLUE_NAME"

        val RECEIVE_MESSAGE_TYPE_PUSH: String =
            MyApplication.instance.getPackageName() + ".PUSH_MESSAGE_ACTION"

        val RECEIVE_MESSAGE_CHECK_PUSH: String =
            MyApplication.instance.getPackageName() + ".RECEIVE_MESSAGE_CHECK_PUSH"

        // ActivityReceiver turns this into appback.getPrintInfo(orderId, isPrint) on the page; a
        // null orderId is dropped there.
        fun sendPrintBroadcast(context: Context, orderId: String, isPrint: Boolean) {
            val intent = Intent(RECEIVE_MESSAGE)
            intent.putExtra(
                "type",
                RECEIVE_MESSAGE_TYPE_PRINT
            )
            intent.putExtra("orderId", orderId)
            intent.putExtra("isPrint", isPrint)
            context.sendBroadcast(intent)
        }

        // On receipt, the activity shows the printer reconnect dialog unless it is already
        // visible.
        fun sendAutoFillBroadcast(context: Context) {
            val intent = Intent(RECEIVE_MESSAGE)
            intent.putExtra(
                "type",
                RECEIVE_MESSAGE_TYPE_AUTO_FILL
            )
            context.sendBroadcast(intent)
        }

        // Carries the printer name under the "name" extra with the BLUE_NAME type.
        fun setBlueName(context: Context, name: String) {
            val intent = Intent(RECEIVE_MESSAGE)
            intent.putExtra(
                "type",
                RECEIVE_MESSAGE_TYPE_BLUE_NAME
            )
            intent.putExtra("name", name)
            context.sendBroadcast(intent)
        }

        // The receiver forwards the text to the instance setPushToJs, which calls appback.onPush
        // on the page.
        fun setPushToJs(context: Context, push: String) {
            val intent = Intent(RECEIVE_MESSAGE)
            intent.putExtra(
                "type",
                RECEIVE_MESSAGE_TYPE_PUSH
            )
            intent.putExtra("push", push)
            context.sendBroadcast(intent)
        }

        // The receiver answers this type by asking TagAliasOperatorHelper to query the current
        // alias.
        fun checkPush(context: Context) {
            val intent = Intent(RECEIVE_MESSAGE)
            intent.putExtra(
                "type",
                RECEIVE_MESSAGE_CHECK_PUSH
            )
            context.sendBroadcast(intent)
        }

    }

    /**
     * Replaces the process-wide default uncaught exception handler and then starts Bugly crash
     * reporting; initWebView calls this only once, because of its isMainReset guard.
     */
    private fun initCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(MyUncaughtExceptionHandler)
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
    }

    /**
     * Inflated on first access, which is the setContentView call in onCreate; later uses of
     * binding.container and binding.ivImage get the same instance.
     */
    private val binding: ActivityWebBinding by lazy { ActivityWebBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        // Must come before any RemoteSharedPreference read, including the "agree" check below.
        RemoteSharedPreference.init(applicationContext)

        // Until the user has agreed, push starts only later, when the page calls agreeAgreements
        // and then requestPermission, which leads to init and then initPush.
        if (RemoteSharedPreference.getBoolean("agree")) {
            initPush()
        }
    }

    /**
     * Registered by initReceiver, which runs from init, and unregistered in onDestroy.
     */
    private val mActivityReceiver: ActivityReceiver = ActivityReceiver()

    inner class ActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Dispatches on the "type" extra; an intent with no type or an unknown type matches no
            // branch and is ignored.
            if (intent.getStringExtra("type") == RECEIVE_MESSAGE_TYPE_PRINT) {
                val orderId: String? = intent.getStringExtra("orderId")
                val isPrint: Boolean = intent.getBooleanExtra("isPrint", false)
                if (orderId != null) {
                    // Escapes the order id for a single-quoted JS literal; %b prints the boolean
                    // as text, so orderId "12'3" with isPrint true becomes
                    // javascript:appback.getPrintInfo('12\'3','true').
                    val url = String.format("javascript:appback.getPrintInfo('%s','%b')", jsStringContent(orderId), isPrint)
                    mAgentWeb.webCreator.webView.loadUrl(url)
                }
            } else if (intent.getStringExtra("type") == RECEIVE_MESSAGE_TYPE_AUTO_FILL) {
                //重连打印机 弹框
                if (autoReConnectFailDialog != null) {
                    // The dialog is created lazily on first use and then reused; the isShowing
                    // check stops repeated broadcasts from calling show on a dialog that is
                    // already visible.
                    if (!autoReConnectFailDialog.isShowing) {
                        autoReConnectFailDialog.show()
                    }
                }
            } else if (intent.getStringExtra("type") == RECEIVE_MESSAGE_TYPE_PUSH) {
                val push = intent.getStringExtra("push")
                if (push != null) {
                    // The call has a single argument, so it resolves to the activity's private
                    // setPushToJs(String), not the companion's two-argument broadcast helper.
                    setPushToJs(push)
                }
            } else if (intent.getStringExtra("type") == RECEIVE_MESSAGE_CHECK_PUSH) {
                // Builds an alias GET request and passes 100 as the sequence argument to
                // handleAction.
                val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
                tagAliasBean.setAction(TagAliasOperatorHelper.ACTION_GET)
                tagAliasBean.setAliasAction(true)
                TagAliasOperatorHelper.getInstance()
                    .handleAction(MyApplication.instance, 100, tagAliasBean)
            }
        }
    }

    /**
     * Built lazily on first use; go(url) in the chain already starts loading the index page in
     * binding.container. STRICT_CHECK security, ASK for links that open other apps and
     * interceptUnkownUrl are all set here once, and later calls only change its settings.
     */
    private val mAgentWeb: AgentWeb by lazy {
        AgentWeb.with(this)
            .setAgentWebParent(binding.container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            .closeIndicator()
            .setWebChromeClient(mWebChromeClient)
            .setWebViewClient(mWebViewClient)
            .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setWebLayout(WebLayout(this@BaseWebActivity))
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
            .interceptUnkownUrl()
            .createAgentWeb()
            .ready()
            .go(url)
    }

    /**
     * Listens only for the RECEIVE_MESSAGE action that all companion helpers send; broadcasts sent
     * before init has run are not received.
     */
    private fun initReceiver() {
        val filter = IntentFilter()
        filter.addAction(RECEIVE_MESSAGE)
        registerReceiver(mActivityReceiver, filter)
    }

    /**
     * The JPush registration id can still be empty right after initialization; only a non-empty id
     * is stored as "jPushId" and bound on the server through OkHttpApi.
     */
    private fun initPush() {
        if (isInit) {
            return
        }
        isInit = true
        PushUtils.initPush(applicationContext)
        PushManager.getInstance().initialize(this)
        val registrationID = JPushInterface.getRegistrationID(this@BaseWebActivity)
        if (registrationID != null && registrationID.isNotEmpty()) {
            RemoteSharedPreference.put("jPushId", registrationID)
            OkHttpApi.bindDevice(registrationID)
        }
        // Applies again any alias that an earlier subscribeTopics call saved, so the push topic
        // survives a restart.
        val alias: String = RemoteSharedPreference.getString("alias")
        if (alias.isNotEmpty()) {
            PushUtils.setTopic(
                applicationContext,
                pushHandler,
                alias
            )
        }
        Log.d(
            "OkHttpApi",
            "JPushInterface.getRegistrationID" + JPushInterface.getRegistrationID(
                this@BaseWebActivity
            )
        )
    }

    /**
     * The order matters: the canary_o2o cookie and the new user agent are set before loadUrl
     * reloads the page, so that request carries both. The "lingdian" bridge is added before the
     * reload, so the reloaded page can reach WebAppInterface.
     */
    private fun initWebView() {
        if (isMainReset) {
            return
        }
        initCrashHandler()
        isMainReset = true
        // The cookie string has the form "canary_o2o=<stored value>", and the value is whatever
        // the page last saved through syncCookie.
        AgentWebConfig.syncCookie(url, "canary_o2o=" + RemoteSharedPreference.getString("canary_o2o"))
        mAgentWeb.agentWebSettings.webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        mAgentWeb.agentWebSettings.webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        mAgentWeb.agentWebSettings.webSettings.domStorageEnabled = true
        var userAgent =  mAgentWeb.agentWebSettings.webSettings.userAgentString
        // Appends a marker the page can look for to detect the app, for example "Mozilla/5.0 ...
        // Mobile Safari/537.36 /APPBT_ANDROID".
        userAgent += " /APPBT_ANDROID"
        mAgentWeb.agentWebSettings.webSettings.setUserAgentString(userAgent)
        // Page scripts reach the bridge methods as window.lingdian.<method>, for example
        // lingdian.requestPermission().
        mAgentWeb.jsInterfaceHolder.addJavaObject("lingdian", WebAppInterface(this@BaseWebActivity, mAgentWeb))
        loadUrl()
        initView()
        AndroidBug5497Workaround.assistActivity(this)
    }

    /**
     * The "is_un_net" flag is cleared before the dialog is built, so each recorded background
     * network failure shows the warning once. The dialog cannot be cancelled, so the user has to
     * pick ignore or open KeepAliveSettingActivity.
     */
    private fun checkBackgroundNetError() {
        if (RemoteSharedPreference.getBoolean("is_un_net", false)) {
            RemoteSharedPreference.put("is_un_net", false)
            AlertDialog.Builder(this@BaseWebActivity)
                .setTitle("提示")
                .setMessage("后台网络异常，请保证网络畅通，若网络正常，请检测手机是否开启了省电模式、是否安装了流量管理软件、是否设置了自动清理内存等")
                .setPositiveButton("忽略") { dialog: DialogInterface, which: Int -> dialog.dismiss() }
                .setNegativeButton("如何设置") { dialog: DialogInterface?, which: Int ->
                    this@BaseWebActivity.startActivity(
                        Intent(this, KeepAliveSettingActivity::class.java)
                    )
                }.setCancelable(false).show()
        }
    }

    /**
     * Built on first use by the AUTO_FILL broadcast and then reused; the reconnect button opens
     * BTPrinterManagerActivity and closes the dialog.
     */
    private val autoReConnectFailDialog: AlertDialog by lazy {
        AlertDialog.Builder(this@BaseWebActivity)
            .setTitle("提示")
            .setMessage("上次连接的打印机设备已断开，请确认是否重连？")
            .setPositiveButton("重新连接") { dialog, which ->
                this@BaseWebActivity.startActivity(
                    Intent(this@BaseWebActivity, BTPrinterManagerActivity::class.java))
                dialog.dismiss()
            }
            .setNegativeButton("忽略") { dialog, which -> dialog.dismiss() }
            .create()
    }

    /**
     * Looks up both views by id in the inflated content view; it runs after loadUrl inside
     * initWebView.
     */
    private fun initView() {
        webView = findViewById(R.id.web_view)
        wvPay = findViewById(R.id.wv_pay)
    }

    /**
     * Reached only through the page's requestPermission call, and it runs once until
     * unsubscribeTopics clears alreadyInited. Push comes first, then the background network
     * warning, then the two services, the notification permission request, and finally the
     * receiver.
     */
    private fun init() {
        if (alreadyInited) return

        alreadyInited = true
        Log.d(
            "MainActivity",
            "processName:" + CommonUtils.getProcessName(android.os.Process.myPid())
        )


        initPush()

        checkBackgroundNetError()
        RemoteSharedPreference.put("is_un_net", false)
        val intentService = Intent(this@BaseWebActivity, PrintAndNotifyService::class.java)
        // On API 26 and above the service is started with startForegroundService, which means the
        // service itself must call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intentService)
        } else {
            startService(intentService)
        }
        startService(Intent(this@BaseWebActivity, KeepAliveService::class.java))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission from API 33; a denial only shows a toast,
            // and the grant callback is empty because nothing else depends on it here.
            constructPermissionsRequest(
                Manifest.permission.POST_NOTIFICATIONS,
                onPermissionDenied = {
                    Toast.makeText(this@BaseWebActivity, "未授权通知，会影响接受消息！请前往设置打开通知权限", Toast.LENGTH_LONG).show()
                },
                onNeverAskAgain = {
                    Toast.makeText(this@BaseWebActivity, "未授权通知，会影响接受消息！请前往设置打开通知权限", Toast.LENGTH_LONG).show()
                }
            ) {
            }.launch()
        }

        initReceiver()
    }

    /**
     * Runs on every gain and loss of focus; each call posts initWebView 200 ms later, and
     * isMainReset turns every call after the first into a no-op.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        Handler(Looper.getMainLooper()).postDelayed({
            initWebView()
        }, 200)
    }

    /**
     * Reloads the index page through AgentWeb's loader, after initWebView has applied the cookie
     * and settings.
     */
    private fun loadUrl() {
        mAgentWeb.urlLoader.loadUrl(url)
    }

    private val mWebViewClient: WebViewClient = object : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            // Returning null lets the WebView fetch every request itself.
            return null
        }

        // Shows a network toast on every main-frame error and clears the view whether or not an
        // error was seen before, then lets AgentWeb show its error page.
        @Deprecated("Deprecated in Java")
        override fun onReceivedError(
            view: WebView, errorCode: Int, description: String,
            failingUrl: String
        ) {
            Toast.makeText(this@BaseWebActivity, "请检查网络", Toast.LENGTH_SHORT).show()
            if (!error) {
                error = true
                view.stopLoading()
                view.clearView()
            } else {
                view.stopLoading()
                view.clearView()
            }
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        // Non-web schemes are handed to other apps. A tel: link opens the dialer and is consumed
        // even when no dialer exists. If the sms: handling throws, the link falls through to the
        // generic ACTION_VIEW branch.
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("tel:")) {
                try {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.setData(Uri.parse(url))
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }
            if (url.startsWith("sms:")) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Example: "sms:123?body=hi" takes the text between ':' and '?' as the number
                    // "123" and the text after the first '=' as the body "hi". It then opens
                    // "smsto:123" with sms_body "hi".
                    if (url.contains("body")) {
                        //获取终止电话号码
                        var sms: String = url.substring(url.indexOf(":") + 1, url.indexOf("?"))
                        //读取短信内容
                        var smsBody: String = url.substring(url.indexOf("=") + 1)
                        intent.setData(Uri.parse("smsto:$sms"))
                        intent.putExtra("sms_body", smsBody)
                    } else {
                        var sms: String = url.substring(url.indexOf(":") + 1)
                        intent.setData(Uri.parse("smsto:$sms"))
                    }
                    startActivity(intent)
                    return true
                } catch (e: Exception) {
                }
            }
            // Any other scheme that does not start with "http" is opened with ACTION_VIEW; if no
            // app can take it, the exception is swallowed and AgentWeb's default handling runs.
            if (!url.startsWith("http") && !url.startsWith("https")) {
                try {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                    return true
                } catch (e: Exception) {
                }
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        // Flushes cookies to persistent storage, so a canary_o2o or login cookie set by the page
        // survives a restart, and hides the ivImage overlay once the first page is shown.
        override fun onPageFinished(view: WebView?, url: String?) {
            CookieManager.getInstance().flush()
            binding.ivImage.visibility = View.GONE
            super.onPageFinished(view, url)
        }
    }

    private val mWebChromeClient: WebChromeClient = object : WebChromeClient() {

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
        }

        // Returning true means the app owns filePathCallback. Every path below (result, cancel,
        // denied permission or the menu's cancel button) hands the callback either a URI array or
        // null, because WebView waits on that callback.
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            BottomMenu.show(this@BaseWebActivity, arrayOf("拍照", "相册")) { text, index ->
                when (index) {
                    0 -> {
                        // The explanation popup is shown before the runtime request and dismissed
                        // in both the granted and the denied callback.
                        PermissionNotifyPop.show(this@BaseWebActivity, PermissionNotifyType.CAMERA)
                        AndPermission.with(this@BaseWebActivity)
                            .runtime()
                            .permission(
                                android.Manifest.permission.CAMERA
                            )
                            .onGranted {
                                PermissionNotifyPop.dismiss()
                                PictureSelector.create(this@BaseWebActivity)
                                    .openCamera(SelectMimeType.ofImage())
                                    .setCameraInterceptListener { fragment, cameraMode, requestCode ->
                                        // 自定义拍照逻辑，处理自定义拍照返回
                                        if (cameraMode != SelectMimeType.ofAudio()) {
                                            val cameraX = SimpleCameraX.of()
                                            cameraX.setCameraMode(cameraMode)
                                            cameraX.setOutputPathDir(this@BaseWebActivity.cacheDir.path)
                                            cameraX.setImageEngine { context, url, imageView ->
                                                Glide.with(context)
                                                    .load(url)
                                                    .into(imageView)
                                            }
                                            cameraX.start(this@BaseWebActivity, fragment, requestCode)
                                        }
                                    }
                                    .setSandboxFileEngine { context, srcPath, mimeType, call ->
                                        call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mimeType))
                                    }
                                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                                        override fun onResult(result: ArrayList<LocalMedia>?) {
                                            if (result.isNullOrEmpty()) {
                                                filePathCallback?.onReceiveValue(null)
                                            } else {
                                                val path = result[0].path
                                                val uri = if (PictureMimeType.isContent(path)) Uri.parse(path) else Uri.fromFile(File(path))
                                                filePathCallback?.onReceiveValue(arrayOf(uri))
                                            }
                                        }

                                        override fun onCancel() {
                                            filePathCallback?.onReceiveValue(null)
                                        }
                                    })
                            }
                            .onDenied { data: List<String?>? ->
                                PermissionNotifyPop.dismiss()
                                filePathCallback?.onReceiveValue(null)
                            }
                            .start()
                    }
                    1 -> {
                        PermissionNotifyPop.show(this@BaseWebActivity, PermissionNotifyType.STORAGE)
                        // On API 33 and above only READ_MEDIA_IMAGES is requested; older versions
                        // ask for the read and write external storage permissions.
                        AndPermission.with(this@BaseWebActivity)
                            .runtime()
                            .permission(
                                // Android 13 起不再授予旧的存储权限，改为申请读取图片
                                *if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                                else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                            )
                            .onGranted {
                                PermissionNotifyPop.dismiss()
                                // Opens the system gallery instead of the library's own picker, so
                                // no sandbox copy engine is set here.
                                PictureSelector.create(this@BaseWebActivity)
                                    .openSystemGallery(SelectMimeType.ofImage())
                                    .forSystemResult(object : OnResultCallbackListener<LocalMedia> {
                                        override fun onResult(result: ArrayList<LocalMedia>?) {
                                            if (result.isNullOrEmpty()) {
                                                filePathCallback?.onReceiveValue(null)
                                            } else {
                                                val path = result[0].path
                                                val uri = if (PictureMimeType.isContent(path)) Uri.parse(path) else Uri.fromFile(File(path))
                                                filePathCallback?.onReceiveValue(arrayOf(uri))
                                            }
                                        }

                                        override fun onCancel() {
                                            filePathCallback?.onReceiveValue(null)
                                        }
                                    })
                            }
                            .onDenied { data: List<String?>? ->
                                PermissionNotifyPop.dismiss()
                                filePathCallback?.onReceiveValue(null)
                            }
                            .start()
                    }
                }
            }.setCancelable(false).setOnCancelButtonClickListener { dialog, v ->
                filePathCallback?.onReceiveValue(null)
                false
            }
            return true
        }

        // Replaces WebView's default alert with a native dialog; the JsResult is confirmed on OK
        // and cancelled on back, and either call lets the paused script continue.
        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            val builder = AlertDialog.Builder(view.context)
                .setTitle(
                    resources
                        .getString(R.string.app_name)
                )
                .setMessage(message)
                .setPositiveButton("确定") { dialog: DialogInterface, which: Int ->
                    result.confirm()
                    dialog.dismiss()
                }
            builder.setOnCancelListener { dialog: DialogInterface ->
                result.cancel()
                dialog.dismiss()
            }
            builder.setIcon(R.mipmap.ic_launcher)
            builder.create().show()
            return true
        }

        // OK calls confirm, so the page's confirm() returns true; the Cancel button or back calls
        // cancel, so it returns false.
        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            val builder = AlertDialog.Builder(view.context)
                .setTitle(
                    resources
                        .getString(R.string.app_name)
                )
                .setMessage(message)
                .setPositiveButton("确定") { dialog: DialogInterface, which: Int ->
                    result.confirm()
                    dialog.dismiss()
                }
                .setNeutralButton("取消") { dialog: DialogInterface, i: Int ->
                    result.cancel()
                    dialog.dismiss()
                }
            builder.setOnCancelListener { dialog: DialogInterface ->
                result.cancel()
                dialog.dismiss()
            }
            builder.setIcon(R.mipmap.ic_launcher)
            builder.create().show()
            return true
        }

        // Logs every page console message at error level and then falls back to the default
        // handling.
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            Log.e("onConsoleMessage", consoleMessage.message())
            return super.onConsoleMessage(consoleMessage)
        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val url: String = mAgentWeb.webCreator.webView.url.toString()
            val lastIndex = url.lastIndexOf("/", url.length - 2)
            val pathStart: String = url.substring(url.lastIndexOf("/", lastIndex - 1) + 1, url.length)
            if (
                pathStart.contains("shop/MyShopInfo") ||
                pathStart.contains("shop/orderManage") ||
                pathStart.contains("shop/newsCenter") ||
                pathStart.contains("shop/Index")) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle("提示")
                builder.setMessage("是否退出应用？")
                // The first button stops PrintAndNotifyService before finishing; the second only
                // finishes. Either way onDestroy then runs.
                builder.setPositiveButton("直接退出") { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    this@BaseWebActivity.stopService(Intent(this@BaseWebActivity, PrintAndNotifyService::class.java))
                    finish()
                }
                builder.setNegativeButton("后台运行") { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    finish()
                }
                val alertDialog = builder.create()
                alertDialog.show()
                // getButton returns the button only after show() has created it, so the red color
                // is set after the dialog is visible.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.RED)
                return true
            }
        }
        // On other pages AgentWeb consumes back to go back in web history; when it cannot, the
        // system default runs and closes the activity.
        return if (mAgentWeb.handleKeyEvent(keyCode, event)) {
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Passes pause on to the WebView before the activity itself pauses.
     */
    override fun onPause() {
        mAgentWeb.webLifeCycle.onPause()
        super.onPause()
    }

    /**
     * Resuming the web view is deferred by 200 ms, the same delay initWebView uses after a focus
     * change.
     */
    override fun onResume() {
        Handler(Looper.getMainLooper()).postDelayed({
            mAgentWeb.webLifeCycle.onResume()
        }, 200)
        super.onResume()
    }

    /**
     * unregisterReceiver throws if init never registered the receiver, and the catch covers that
     * case. The last step kills the current process, so everything running in it stops along with
     * the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        mAgentWeb.clearWebCache()
        mAgentWeb.webLifeCycle.onDestroy()
        try {
            unregisterReceiver(mActivityReceiver)
        } catch (e: Exception) {
        }
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Request code 200 is the one TwodimensionalCodeScan uses; the scanned text arrives in the
     * "scan_result" extra and is passed to the page only when present.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 200 && resultCode == RESULT_OK) {
            val result = intent!!.getStringExtra("scan_result")
            if (result != null) {
                setScanner(result)
            }
        }
    }

    /**
     * Example: scanner "A'1" with scanArgument "pay" loads
     * javascript:appback.setCodeScanValue('A\'1','pay').
     */
    private fun setScanner(scanner: String) {
        // keep the scanned value inside the JS string literal
        val escaped = jsStringContent(scanner)
        val url =
            String.format("javascript:appback.setCodeScanValue('%s','%s')", escaped, jsStringContent(scanArgument))
        mAgentWeb.webCreator.webView.loadUrl(url)
    }

    /**
     * Backslashes are escaped first, so the backslashes added by later replacements are not
     * doubled. Quotes, CR, LF and U+2028/U+2029 would otherwise end or break a single-quoted JS
     * literal, and % becomes the JS escape \x25, so the URL text holds no raw percent sign.
     * Example: a'b%c becomes a\'b\x25c.
     */
    private fun jsStringContent(value: String): String {
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r")
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
            .replace("%", "\\x25")
    }

    /**
     * Any exception from the JS call is swallowed, so a failed delivery is silently dropped.
     */
    private fun setPushToJs(push: String) {
        val url = String.format("javascript:appback.onPush('%s')", jsStringContent(push))
        try {
            mAgentWeb.webCreator.webView.loadUrl(url)
        } catch (e: Exception) {
        }
    }

    /**
     * Returns false only when a process named after the package is at foreground importance, or
     * when no such process is listed. Any exception, for example from a null process list, makes
     * it return true.
     */
    fun isBackground(): Boolean {
        try {
            val am = this@BaseWebActivity.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            var flag = false
            for (appProcess in am.runningAppProcesses) {
                if (appProcess.processName == this@BaseWebActivity.packageName) {
                    if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        flag = true
                    }
                }
            }
            return flag
        } catch (e: Exception) {
        }
        return true
    }

    /**
     * WebView calls these methods on its own bridge thread, not the main thread, so methods that
     * touch views or start activities wrap that work in runOnUiThread. mContext is the activity
     * passed in initWebView.
     */
    inner class WebAppInterface(
        var mContext: Context,
        val mAgentWeb: AgentWeb?
    ) {
        /**
         * Always reports "1", whatever permissions have been granted.
         */
        @JavascriptInterface
        fun isAgreePermission(): String {
            return "1"
        }

        /**
         * onCreate reads this flag on the next launch to decide whether to start push right away.
         */
        @JavascriptInterface
        fun agreeAgreements() {
            CommonUtils.tag("agreeAgreements")
            RemoteSharedPreference.put("agree", true)
        }

        /**
         * Returns the agreement as the string "1" or "0", because the page expects text.
         */
        @JavascriptInterface
        fun isAgreedAgreements(): String {
            CommonUtils.tag("isAgreedAgreements")
            return if (RemoteSharedPreference.getBoolean("agree", false)) "1" else "0"
        }

        /**
         * Runs init on the main thread; repeated calls do nothing while alreadyInited is set.
         */
        @JavascriptInterface
        fun requestPermission() {
            runOnUiThread { init() }
        }

        //获取版本名称
        @JavascriptInterface
        fun getAppVersion(): String {
            // The version is a string literal and is not read from the package.
            return "3.3.7"
        }

        @JavascriptInterface
        fun getDeviceToken(): String {
            // The !! assertion means a missing uniqueID throws instead of returning null.
            return GlobalVariables.INSTANCE.uniqueID!!
        }

        @JavascriptInterface
        fun goSettingPermission() {
            PermissionPageManagement.goToSetting(this@BaseWebActivity)
        }

        /**
         * The success toast appears only after the clipboard reports that it holds text; a null or
         * empty text shows no toast.
         */
        @JavascriptInterface
        fun cutText(text: String?) {
            clipboard?.setText(text)

            if (clipboard != null && clipboard!!.hasText()) {
                Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Stores the argument for setScanner and, once the camera is allowed, starts a scan
         * activity for request code 200. Example: "shop_pay ￥12.00" contains "shop_pay", so
         * ReceiptScanActivity gets shop_pay "￥12.00", the substring starting at the first ￥.
         */
        @JavascriptInterface
        fun TwodimensionalCodeScan(js: String) {
            CommonUtils.tag("TwodimensionalCodeScan", js)

            runOnUiThread {
                constructPermissionsRequest(
                    Manifest.permission.CAMERA,
                    onPermissionDenied = {
                        Toast.makeText(this@BaseWebActivity, "请开启相机权限", Toast.LENGTH_SHORT).show()
                    },
                    onNeverAskAgain = {
                        Toast.makeText(this@BaseWebActivity, "请开启相机权限", Toast.LENGTH_SHORT).show()
                    }
                ) {
                    scanArgument = js
                    val intent: Intent
                    if (js.contains("shop_pay")) {
                        intent = Intent(this@BaseWebActivity, ReceiptScanActivity::class.java)
                        val shopPay = js.substring(js.indexOf("￥"))
                        intent.putExtra("shop_pay", shopPay)
                    } else {
                        intent = Intent(this@BaseWebActivity, ScanActivity::class.java)
                    }
                    startActivityForResult(intent, 200)
                }.launch()
            }
        }

        // sp加密 cod  二维码扫描
        @JavascriptInterface
        fun SPUCodeScan(js: String) {
            runOnUiThread {
                PermissionNotifyPop.show(this@BaseWebActivity, PermissionNotifyType.CAMERA)
                constructPermissionsRequest(
                    Manifest.permission.CAMERA,
                    onPermissionDenied = {
                        PermissionNotifyPop.dismiss()
                        Toast.makeText(this@BaseWebActivity, "请开启相机权限", Toast.LENGTH_LONG).show()
                    },
                    onNeverAskAgain = {
                        PermissionNotifyPop.dismiss()
                        Toast.makeText(this@BaseWebActivity, "请开启相机权限", Toast.LENGTH_LONG).show()
                    }
                ) {
                    PermissionNotifyPop.dismiss()
                    Log.e(" SPUCodeScan", js)
                    SecureScanActivity.start(this@BaseWebActivity)
                }.launch()
            }
        }

        /**
         * Only stores the value; it reaches the cookie jar at the next initWebView through
         * AgentWebConfig.syncCookie.
         */
        @JavascriptInterface
        fun syncCookie(cookie: String?) {
            RemoteSharedPreference.put("canary_o2o", cookie)
        }

        /**
         * Returns the cookies the WebView holds for the index URL, not the stored canary_o2o
         * value.
         */
        @JavascriptInterface
        fun getCookie(): String? {
            return AgentWebConfig.getCookiesByUrl(url)
        }

        /**
         * The load runs on the main thread because WebView may only be used there; a null URL
         * loads an empty string.
         */
        @JavascriptInterface
        fun weixinPay(url: String?) {
            firstVisitWXH5PayUrl = true
            CommonUtils.tag("weixinPay", url)
            runOnUiThread { wvPay?.loadUrl(url ?: "") }
        }

        /**
         * Only the first topic is used: it is saved as "alias" (read back by initPush on the next
         * start) and set as the push topic now.
         */
        @JavascriptInterface
        fun subscribeTopics(topics: Array<String?>?, userTel: String?) {
            if (topics == null) {
                return
            }
            RemoteSharedPreference.put("alias", topics[0])
            RemoteSharedPreference.put("userTel", userTel)
            val alias = topics[0]
            if (alias != null) {
                PushUtils.setTopic(applicationContext, pushHandler, alias)
            }
        }

        /**
         * Logout path: a non-null topic list resets alreadyInited and removes those topics. The
         * preferences are then cleared, the user is logged out of GlobalVariables, and
         * PrintAndNotifyService is told to close, whether or not topics were given.
         */
        @JavascriptInterface
        fun unsubscribeTopics(topics: Array<String>?) {
            if (topics != null) {
                alreadyInited = false
                PushUtils.unsetTopics(applicationContext, pushHandler, topics)
            }
            RemoteSharedPreference.clear()
            GlobalVariables.INSTANCE.logout()
            PrintAndNotifyService.sendCloseService(this@BaseWebActivity)
        }

        @JavascriptInterface
        fun oemCode(): String {
            return MyApplication.instance.getString(R.string.oem)
        }

        /**
         * Sends the text to PrintAndNotifyService on the main thread; a null str prints nothing
         * and a null id becomes "".
         */
        @JavascriptInterface
        fun printText(str: String?, id: String?) {
            Log.e("dayincontent", str.toString())
            if (str != null) {
                runOnUiThread {
                    PrintAndNotifyService.sendPrintAction(
                        this@BaseWebActivity,
                        str,
                        0,
                        id ?: "",
                        1
                    )
                }

            }
        }

        @JavascriptInterface
        fun startBa() {
            runOnUiThread {
                this@BaseWebActivity.startActivity(
                    Intent(
                        this@BaseWebActivity,
                        BTPrinterManagerActivity::class.java
                    )
                )
            }
        }

        @JavascriptInterface
        fun currentConnectedBTPrinter(): String {
            // Reads the "connectBlueName" key and returns "" when no printer name is stored.
            return RemoteSharedPreference.getString(
                "connectBlueName",
                ""
            )
        }

        @JavascriptInterface
        fun isBGRun(): Boolean {
            return isBackground()
        }

        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        /**
         * soundUrl is ignored and the bundled push_alert sound is always played. times is raised
         * to at least 1, so -1 or 0 plays 1 time and 4 plays 4 times.
         */
        @JavascriptInterface
        fun playSound(soundUrl: String?, times: Int) {
            PushMediaPlayer.INSTANCE.playSendSoundByCount(mContext, R.raw.push_alert, 3, maxOf(times, 1))
        }

        /**
         * The page picks between the two overloads by the number of arguments; this one passes -1,
         * which playSound turns into a count of 1.
         */
        @JavascriptInterface
        fun playSound() {
            playSound(null, -1)
        }

        @JavascriptInterface
        fun stopSound() {
            PushMediaPlayer.INSTANCE.stopSound()
        }

        /**
         * Null text fields become "" and the numeric id is passed as its decimal string; play=true
         * adds one alert sound.
         */
        @JavascriptInterface
        fun sendNotify(
            title: String?,
            content: String?,
            tag: String?,
            id: Long,
            play: Boolean
        ) {
            PrintAndNotifyService.createNotify(mContext, title ?: "", content ?: "", tag ?: "", id.toString())
            if (play) playSound()
        }

        /**
         * Cancels every notification this app has posted, not only those created through
         * sendNotify.
         */
        @JavascriptInterface
        fun cancelNotify() {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        }

        /**
         * The key "useJpushAlias" always yields "1" without reading storage; any other key is read
         * from RemoteSharedPreference.
         */
        @JavascriptInterface
        fun getFromStorage(key: String?): String? {
            return if (TextUtils.equals(key, "useJpushAlias")) {
                "1"
            } else {
                RemoteSharedPreference.getString(key)
            }
        }

        @JavascriptInterface
        fun putInStorage(key: String?, value: String?) {
            RemoteSharedPreference.put(key, value)
        }

        @JavascriptInterface
        fun useJpushAlias(): String {
            return "1"
        }

        // JavaScripts invoke. 分享生成好的图片
        @JavascriptInterface
        fun imageDownload(imageUrl: String?) {
            PermissionNotifyPop.show(this@BaseWebActivity, PermissionNotifyType.STORAGE)
            runOnUiThread {
                constructPermissionsRequest(
                    // 从 Android 10 起写入相册（MediaStore）不需要存储权限
                    *if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf() else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    onPermissionDenied = {
                        PermissionNotifyPop.dismiss()
                        Toast.makeText(this@BaseWebActivity, "请允许存储权限", Toast.LENGTH_SHORT).show()
                    },
                    onNeverAskAgain = {
                        PermissionNotifyPop.dismiss()
                        Toast.makeText(this@BaseWebActivity, "请允许存储权限", Toast.LENGTH_SHORT).show()
                    }
                ) {
                    PermissionNotifyPop.dismiss()
                    // Save network image
                    Glide.with(this@BaseWebActivity)
                        .load(imageUrl)
                        .into(object : CustomTarget<Drawable?>() {
                            override fun onLoadCleared(placeholder: Drawable?) {}

                            override fun onResourceReady(
                                resource: Drawable,
                                transition: Transition<in Drawable?>?
                            ) {
                                if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                                    // In this context the drawable is actually a bitmap
                                    FileUtils.saveWxBitmap(this@BaseWebActivity, (resource as BitmapDrawable).bitmap)
                                    MessageDialog.show(this@BaseWebActivity, "提示", "已保存到相册").setOkButton("查看") { _, _ ->
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        val uri = Uri.parse("content://media/external/images/media")
                                        intent.setDataAndType(uri, "image/*")
                                        startActivity(intent)
                                        false
                                    }
                                }
                            }
                        })
                }.launch()
            }

        }

        /**
         * Null arguments are stored as empty strings through setAutoPrint.
         */
        @JavascriptInterface
        fun setBlueToothPrint(autoPrint: String?, token: String?) {
            setAutoPrint(autoPrint?:"", token?:"")
        }

        @JavascriptInterface
        fun saveToken(token: String) {
            RemoteSharedPreference.put("token", token)
        }

        /**
         * Only the exact string "1" turns on automatic printer reconnect; null or any other value
         * turns it off. The service is notified afterwards so it can read the new setting.
         */
        @JavascriptInterface
        fun bluetoothPrinterAutoPrint(needAuto: String?) {
            if (TextUtils.equals(needAuto, "1")) {
                RemoteSharedPreference.put("auto_blue_connect", true)
            } else {
                RemoteSharedPreference.put("auto_blue_connect", false)

            }
            PrintAndNotifyService.notifyState(this@BaseWebActivity)

        }

        /**
         * Opens PushSettingActivity with the first topic as its "alias" extra.
         */
        @JavascriptInterface
        fun presentPushSettingVC(topics: Array<String>) {
            CommonUtils.tag("presentPushSettingVC", topics.contentToString())
            val intent = Intent(this@BaseWebActivity, PushSettingActivity::class.java)
            intent.putExtra("alias", topics[0])
            startActivity(intent)
        }

        /**
         * Masking with 0xFFFFFF drops the alpha byte, so a color 0xFFFF5722 becomes "#FF5722". The
         * three colors are returned as JSON text that the page has to parse.
         */
        @JavascriptInterface
        fun getColorPrimary(): String {
            val themeColor = String.format("#%06X", 0xFFFFFF and resources.getColor(R.color.colorAccent))
            val startColor = String.format("#%06X", 0xFFFFFF and resources.getColor(R.color.startColor))
            val endColor = String.format("#%06X", 0xFFFFFF and resources.getColor(R.color.endColor))
            return """{
                    "themeColor": "$themeColor",
                    "startColor": "$startColor",
                    "endColor": "$endColor"
                }"""
        }

        @JavascriptInterface
        fun getOemFlag(): String {
            CommonUtils.tag("getOemFlag")

            if (TextUtils.equals(
                    this@BaseWebActivity.getString(R.string.oem),
                    "0"
                )
            ) {
                return ""
            } else {
                return this@BaseWebActivity.getString(R.string.url_updata)
                    .split("/".toRegex())
                    .toTypedArray()[3]
            }

        }

        /**
         * finish leads to onDestroy, which kills the process.
         */
        @JavascriptInterface
        fun exitApp() {
            CommonUtils.tag("exitApp")
            this@BaseWebActivity.finish()
        }

        /**
         * Hands the URL to whichever app handles ACTION_VIEW for it; a null URL does nothing.
         */
        @JavascriptInterface
        fun tuneUpBrowser(url: String?) {
            if (url != null) {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
    }

    /**
     * Stores the auto-print flag and the token under "autoPrint" and "token" (the same key
     * saveToken uses) and writes the flag to the Ali log.
     */
    private fun setAutoPrint(autoPrint: String, token: String) {
        RemoteSharedPreference.put("autoPrint", autoPrint)
        RemoteSharedPreference.put("token", token)
        AliLogSaveUtil.saveLog("setBlueToothPrint\tautoPrint:\t${autoPrint}")
    }

}
