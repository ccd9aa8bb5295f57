/*
 * Runs as a foreground service that keeps one ongoing status notification, polls the server every
 * 5 seconds for pending print jobs, and checks network, push and Bluetooth state on a slower
 * timer. Other code talks to it only through package-limited broadcasts: the companion helpers put
 * a "type" extra on an intent, and ServerReceiver dispatches on that type to print, close, open
 * BaseWebActivity, update push state or show and handle message notifications. The fields hint,
 * agoHint, isPush, isNet and lastTime are shared between the timers and the receiver; setState
 * rebuilds the status text from them, and changeNotification re-posts it only when it changed.
 * onCreate starts the foreground notification, both timers, the printer and the receiver, and
 * onDestroy tears them down and ends the process.
 */
package com.velvefen.shopmanager.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.text.TextUtils
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSONObject
import com.velvefen.shopmanager.BuildConfig
import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.activities.BaseWebActivity
import com.velvefen.shopmanager.api.UriConstant
import com.velvefen.shopmanager.app.MyApplication
import com.velvefen.shopmanager.btprint.BlueToothPrintManagerThread
import com.velvefen.shopmanager.btprint.LingDianPrint
import com.velvefen.shopmanager.constance.GlobalVariables
import com.velvefen.shopmanager.push.getui.MyGTIntentService
import com.velvefen.shopmanager.push.jpush.TagAliasOperatorHelper
import com.velvefen.shopmanager.utils.AliLogSaveUtil
import com.velvefen.shopmanager.utils.JSONCallBack
import com.velvefen.shopmanager.utils.RemoteSharedPreference
import com.tencent.bugly.crashreport.CrashReport
import com.zhy.http.okhttp.OkHttpUtils

import kotlin.concurrent.thread

import okhttp3.Call

//打印及通知服务
class PrintAndNotifyService : Service() {

    companion object {
        /**
         * Derived from the package name so every app install has its own action; the receiver in
         * onCreate is registered for exactly this action.
         */
        val SERVICE_ACTION = MyApplication.instance.packageName + ".Service"
        const val PRINT_ACTION = "print"
        const val CLOSE_ACTION = "close"
        const val START_ACTIVITY = "startActivity"
        const val SEND_PUSH_STATE = "isPush"
        const val SET_STATE = "setState"
        const val SHOW_NOTIFY = "showNotify"
        const val NOTIFY_CLICK = "notifyClick"

        //通知渠道ID
        const val CHANNEL_ID = "shopManager"

        /**
         * setPackage limits delivery to this app, which matches the not-exported receiver; a
         * broadcast sent while the service is not running reaches no receiver and is dropped.
         */
        private fun serviceIntent(): Intent = Intent(SERVICE_ACTION).setPackage(MyApplication.instance.packageName)

        /**
         * Does not print directly: the broadcast is handled by ServerReceiver on the main thread,
         * which hands the fields to lingDianPrint.sendPrintData; a missing form or is_batch there
         * falls back to 0 and 1.
         */
        fun sendPrintAction(context: Context, data: String, form: Int, orderNo: String, isBatch: Int) {
            val intent = serviceIntent()
            intent.putExtra("type", PRINT_ACTION)
            intent.putExtra("data", data)
            intent.putExtra("form", form)
            intent.putExtra("orderNo", orderNo)
            intent.putExtra("is_batch", isBatch)
            context.sendBroadcast(intent)
        }

        /**
         * Removes the foreground notification, logs out in release builds and then stops the
         * service.
         */
        fun sendCloseAction(context: Context) {
            val intent = serviceIntent()
            intent.putExtra("type", CLOSE_ACTION)
            context.sendBroadcast(intent)
        }

        //主动关闭服务
        fun sendCloseService(context: Context) {
            // Stops the service directly, so onDestroy runs without the logout and notification
            // removal that sendCloseAction performs.
            context.stopService(Intent(context, PrintAndNotifyService::class.java))
        }

        //启动主页
        fun sendStartActivity(context: Context) {
            val intent = serviceIntent()
            intent.putExtra("type", START_ACTIVITY)
            context.sendBroadcast(intent)
        }

        //发送推送状态
        fun sendPushState(context: Context, isPush: Boolean) {
            val intent = serviceIntent()
            intent.putExtra("type", SEND_PUSH_STATE)
            intent.putExtra(SEND_PUSH_STATE, isPush)
            context.sendBroadcast(intent)
        }

        //发送重新设置状态
        fun notifyState(context: Context) {
            val intent = serviceIntent()
            intent.putExtra("type", SET_STATE)
            context.sendBroadcast(intent)
        }

        //发送展示一个通知栏消息
        fun createNotify(context: Context, title: String, content: String, taskid: String, messageid: String) {
            val intent = serviceIntent()
            intent.putExtra("type", SHOW_NOTIFY)
            intent.putExtra("title", title)
            intent.putExtra("content", content)
            intent.putExtra("taskid", taskid)
            intent.putExtra("messageid", messageid)
            context.sendBroadcast(intent)
        }

        //通知点击
        fun getCreateNotifyClick(taskid: String, messageid: String): Intent {
            val intent = serviceIntent()
            intent.putExtra("type", NOTIFY_CLICK)
            intent.putExtra("taskid", taskid)
            intent.putExtra("messageid", messageid)
            return intent
        }
    }

    /**
     * Created on first use, which is the printInit call in onCreate, and shared by the print
     * branch, network() and onDestroy.
     */
    val lingDianPrint: LingDianPrint by lazy {
        LingDianPrint(this)
    }

    val close by lazy {
        PendingIntent.getBroadcast(this, 1, Intent(SERVICE_ACTION).setPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT)
    }
    /**
     * hint is the current status text of the ongoing notification; agoHint holds the last text
     * posted, so changeNotification can skip posting an unchanged notification.
     */
    var hint = "网络:正常"
    var agoHint = ""
    private var isPush = false//推送是否开启
    /**
     * Time of the last successful network check, starting at creation so the first 60 seconds are
     * never recorded as offline.
     */
    private var lastTime = System.currentTimeMillis()
    //是否联网
    private var isNet = true
    //消息通知递增ID
    private var notifyId = 2

    override fun onCreate() {
        super.onCreate()
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
        // Must come before the timers and receiver, since startForeground is called inside it.
        createNotification()

        //定时自动打印接单
        autoPrintHandler.sendEmptyMessageDelayed(0, 5000)
        //定时检测网络
        networkHandler.sendEmptyMessageDelayed(0, 15000)

        //初始化打印设备
        lingDianPrint.printInit()

        // Registered last, so broadcasts are handled only after the printer has been initialised.
        ContextCompat.registerReceiver(this, server, IntentFilter(SERVICE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun createNotification() {
        val mNotificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notification = getNotification()
        // Channels exist only from Android 8.0, and on those versions the notification cannot be
        // shown until its channel has been created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android 8.0以上的系统，新建消息通道
            //渠道ID
            val channelId = CHANNEL_ID
            //渠道名称
            val channelName: CharSequence = packageName
            //渠道描述
            val channelDescription: String? = "快跑者店长通知服务"
            //渠道重要性
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            notificationChannel.description = channelDescription
            //关闭提示音
            notificationChannel.setSound(null, null)
            mNotificationManager.createNotificationChannel(notificationChannel)
        }

        // Uses id 1, the same id changeNotification posts to, so each later status update replaces
        // this foreground notification instead of adding one.
        startForeground(1, notification)
        // agoHint is still empty here, so the first call always posts the notification and records
        // its text.
        changeNotification()
    }

    //展示推送消息通知，点击后发送通知点击广播
    private fun showMessageNotify(title: String, content: String, taskid: String, messageid: String) {
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_MIN) // 该通知优先级
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))

        val notification = builder.build()

        //设置点击跳转
        val intent = getCreateNotifyClick(taskid, messageid)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent must declare its mutability; notifyId as the request
            // code gives each message its own PendingIntent, so taskid and messageid of different
            // messages are not merged.
            notification.contentIntent = PendingIntent.getBroadcast(this, notifyId, intent, PendingIntent.FLAG_MUTABLE)
        } else {
            notification.contentIntent = PendingIntent.getBroadcast(this, notifyId, intent, 0)
        }
        //不播放声音
        notification.sound = null
        // The id is used and then incremented, so the first message gets id 2, the next 3, and
        // earlier messages stay visible rather than being replaced.
        mNotificationManager.notify(notifyId++, notification)
        //推送个推状态展示
        MyGTIntentService.pushGtShow(this, taskid, messageid)
    }

    //点击通知栏跳转目标activity
    private fun getNotification(): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(resources.getString(R.string.app_name))
                .setContentText(hint)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_MIN) // 该通知优先级
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))

        val notification = builder.build()

        //设置点击跳转
        val intent = Intent(this, BaseWebActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        } else {
            notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0)
        }
        //常驻通知
        notification.flags = Notification.FLAG_NO_CLEAR
        notification.flags = Notification.FLAG_ONGOING_EVENT
        //不播放声音
        notification.sound = null
        return notification
    }

    /**
     * Posts only when hint differs from the last posted text, e.g. a check that again yields the
     * same text posts nothing, avoiding a redraw every 40 seconds.
     */
    private fun changeNotification() {
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (agoHint != hint) {
            mNotificationManager.notify(1, getNotification())
        }
        agoHint = hint
    }

    //低内存提示
    override fun onLowMemory() {
        Toast.makeText(this, "手机运行内存过低，" + getString(R.string.app_name) + "可能会被系统清理", Toast.LENGTH_SHORT).show()
        super.onLowMemory()
    }

    override fun onBind(intent: Intent): IBinder? = null

    //获取待打印数据并发送打印
    private fun printInfo() {
        val token = RemoteSharedPreference.getString("token")
        if (TextUtils.equals(RemoteSharedPreference.getString("autoPrint"), "1") && !TextUtils.isEmpty(token)) {
            if (BlueToothPrintManagerThread.isConnected()) {
                OkHttpUtils
                        .get()
                        .url(UriConstant.ERGODIC_PRINT_NEW)
                        .addHeader("Authorization", token)
                        .addParams("device_token", GlobalVariables.INSTANCE.uniqueID)
                        .build()
                        .execute(
                                object : JSONCallBack() {
                                    override fun onError(call: Call, e: Exception, id: Int) {
                                        try{
                                            AliLogSaveUtil.saveLog("""
                                    PrinterInfoService:	getPrintInfo onError
                                    ${e.message}
                                    $e
                                    """.trimIndent())
                                        }catch (e: Exception){
                                        }
                                    }

                                    override fun onResponse(response: JSONObject?, id: Int) {
                                        if (response == null) {
                                            AliLogSaveUtil.saveLog("PrinterInfoService:	getPrintInfo onError\nresponse == null")
                                        } else if (response.getIntValue("code") != 1000) {
                                            AliLogSaveUtil.saveLog("""
                                PrinterInfoService:	getPrintInfo onError
                                ${response.toJSONString()}
                                """.trimIndent())
                                        } else {
                                            // Each entry of data is itself an array read by
                                            // position: order number, print content, batch flag;
                                            // e.g. ["A1", text, "0"] sends a print broadcast for
                                            // order A1 with form 1 and isBatch 0.
                                            val data = response.getJSONArray("data")
                                            val size = data.size
                                            for (i in 0 until size) {
                                                val printRegionData = data.getJSONArray(i)
                                                val orderNo = printRegionData.getString(0)
                                                val print = printRegionData.getString(1)
                                                val batch = printRegionData.getString(2)
                                                // A batch value that is not an integer throws here
                                                // and ends the loop, so the remaining entries of
                                                // that response are not sent.
                                                val isBatch = Integer.parseInt(batch)
                                                AliLogSaveUtil.saveLog("""
                                        PrinterInfoService:	getPrintInfo Print
                                        ${printRegionData.toJSONString()}
                                        """.trimIndent())
                                                sendPrintAction(this@PrintAndNotifyService, print, 1, orderNo, isBatch)
                                            }
                                        }
                                    }
                                })
            }
        }
        // Rescheduled at once, independent of the conditions and of the request, so polling
        // continues every 5 seconds; a slow response can still be pending when the next poll
        // starts.
        autoPrintHandler.sendEmptyMessageDelayed(0, 5000)
    }

    //自动打印定时器
    @SuppressLint("HandlerLeak")
    private val autoPrintHandler: Handler = object: Handler(Looper.getMainLooper()){
        override fun handleMessage(msg: Message) {
            printInfo()
            super.handleMessage(msg)
        }
    }

    //访问网络
    private fun network() {
        thread {
            try{
                //在主线程检测推送
                networkHandler.post(this::checkPush)
                //超过60秒没有联网成功，记录为断网
                if (System.currentTimeMillis() - lastTime > 60000) {
                    RemoteSharedPreference.put("is_un_net", true)
                }

                isNet = isPingIpReachable("www.baidu.com")

                //蓝牙连接断开并且被设置为自动连接蓝牙，重新初始化打印机连接蓝牙
                if (RemoteSharedPreference.getBoolean("auto_blue_connect", false)) {
                    if (!BlueToothPrintManagerThread.isConnected()) {
                        lingDianPrint.printInit()
                    }
                }
                // The reference uses the default argument, so this periodic path may relink push
                // when push is reported off.
                networkHandler.post(this::setState)
            }catch (e: Exception){
            }finally {
                //网络定时
                networkHandler.sendEmptyMessageDelayed(0, 40000)
            }
        }
    }

    //设置状态
    private fun setState(isRelinkPush: Boolean = true) {
        if (isNet) {
            val lastConnectTime = System.currentTimeMillis()
            RemoteSharedPreference.put("lastConnectTime", lastConnectTime)
            lastTime = lastConnectTime
            hint = "网络:正常"
        } else {
            hint = "网络:异常"
        }
        hint += if (isPush) {
            "，推送:正常"
        } else {
            // The SEND_PUSH_STATE broadcast passes false, so a state just reported by push code
            // does not trigger an immediate relink.
            if (isRelinkPush) {
                relinkPush()
            }
            "，推送:异常"
        }

        if (RemoteSharedPreference.getBoolean("auto_blue_connect", false)) {
            hint += if (BlueToothPrintManagerThread.isConnected()) {
                "，蓝牙:已连接"
            } else {
                "，蓝牙:未连接"
            }
        }

        changeNotification()
    }

    //重新关联推送Id
    private fun relinkPush() {
        //判断是否开启推送
        if (JPushInterface.isPushStopped(applicationContext)) {
            JPushInterface.resumePush(applicationContext)
        }
        val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET
        tagAliasBean.alias = RemoteSharedPreference.getString("alias")
        tagAliasBean.isAliasAction = true
        TagAliasOperatorHelper.getInstance().handleAction(MyApplication.instance, 100, tagAliasBean)
    }

    //网络消息定时器
    @SuppressLint("HandlerLeak")
    private val networkHandler: Handler = object: Handler(Looper.getMainLooper()){
        override fun handleMessage(msg: Message) {
            network()
            super.handleMessage(msg)
        }
    }

    //检查推送状态，如果异常，重连推送
    private fun checkPush() {
        BaseWebActivity.checkPush(this)
    }

    //判断是否联网，ping
    private fun isPingIpReachable(ipAddress: String): Boolean {
        var ret = false
        try {
            val process = Runtime.getRuntime().exec("ping -c 1 $ipAddress")
            // Blocks the calling thread until the ping ends, which is why network() calls this off
            // the main thread.
            val exitCode = process.waitFor()
            process.destroy()
            ret = exitCode == 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    override fun onDestroy() {
        super.onDestroy()

        //取消自动打印定时器
        autoPrintHandler.removeCallbacksAndMessages(null)

        // Pairs with the registration in onCreate; broadcasts sent after this point are no longer
        // handled.
        unregisterReceiver(server)

        //退出是注销打印机
        lingDianPrint.printUnInit()

        //结束当前进程
        // Kills the whole app process, including any open activities, not just this service.
        Process.killProcess(Process.myPid())
    }

    //打印机、网络及推送广播
    private val server = ServerReceiver()

    //支持打印机、网络及推送可以接收广播
    inner class ServerReceiver: BroadcastReceiver() {

        // Runs on the main thread and dispatches on the type extra; an intent with no type or an
        // unknown type matches no branch and is ignored.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("type") == CLOSE_ACTION) {
                //取消状态栏通知
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                } else {
                    // The boolean form is the pre-Android 7 way to remove the notification while
                    // leaving the foreground state.
                    stopForeground(true)
                }
                thread {
                    // Debug builds skip the logout. The service stops only after it, since
                    // onDestroy ends the process.
                    //退出登录
                    if (!BuildConfig.DEBUG && UserInfo.isLogin) {
                        UserInfo.loginOut()
                    }
                    stopSelf()
                }
            } else if (intent.getStringExtra("type") == PRINT_ACTION) { //如果是打印动作
                // Missing extras fall back to an empty string, form 0 and a batch flag of 1.
                lingDianPrint.sendPrintData(
                    intent.getStringExtra("data") ?: "",
                    intent.getIntExtra("form", 0),
                    intent.getStringExtra("orderNo") ?: "",
                    intent.getIntExtra("is_batch", 1)
                )
            } else if (intent.getStringExtra("type") == START_ACTIVITY) {
                val handler = Handler(Looper.getMainLooper())
                // Waits 100 ms on a worker thread and then posts to the main thread, so the
                // activity starts outside this onReceive call.
                thread {
                    Thread.sleep(100)
                    handler.post {
                        val mainIntent = Intent(this@PrintAndNotifyService, BaseWebActivity::class.java)
                        // Required because the activity is started from a service context, which
                        // has no task of its own.
                        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(mainIntent)
                    }
                }
            } else if (intent.getStringExtra("type") == SEND_PUSH_STATE) {
                isPush = intent.getBooleanExtra(SEND_PUSH_STATE, false)
                // Passes false so this update only refreshes the text and does not relink push.
                setState(false)
            } else if (intent.getStringExtra("type") == SET_STATE) {
                setState()
            } else if (intent.getStringExtra("type") == SHOW_NOTIFY) {
                showMessageNotify(intent.getStringExtra("title") ?: "",
                    intent.getStringExtra("content") ?: "",
                    intent.getStringExtra("taskid") ?: "",
                    intent.getStringExtra("messageid") ?: ""
                )
            } else if (intent.getStringExtra("type") == NOTIFY_CLICK) {
                val handler = Handler(Looper.getMainLooper())
                thread {
                    Thread.sleep(100)
                    handler.post {
                        val mainIntent = Intent(this@PrintAndNotifyService, BaseWebActivity::class.java)
                        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(mainIntent)
                    }
                }
                // Reports the tap with the ids that were put into the click intent in
                // showMessageNotify.
                MyGTIntentService.pushGtClick(this@PrintAndNotifyService,
                    intent.getStringExtra("taskid") ?: "",
                    intent.getStringExtra("messageid") ?: "")
            }
        }
    }
}
