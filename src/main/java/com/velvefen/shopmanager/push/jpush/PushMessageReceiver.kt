/*
 * Receives JPush SDK broadcasts and routes them into the app. Custom messages carry a JSON string
 * in extra. That string is parsed into event, order id and timing fields for PushHandler, and the
 * whole string is also passed to the web page bridge. The registration id is bound to the device
 * on the server and saved in remote preferences. Tag, alias and mobile-number results go to the
 * TagAliasOperatorHelper singleton. Every override writes to Logcat and ends by calling the
 * superclass implementation with the same arguments.
 */
package com.velvefen.shopmanager.push.jpush

import android.content.Context
import android.util.Log

import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.alibaba.fastjson.JSON
import com.velvefen.shopmanager.activities.BaseWebActivity
import com.velvefen.shopmanager.api.OkHttpApi
import com.velvefen.shopmanager.push.PushHandler
import com.velvefen.shopmanager.utils.AliLogSaveUtil
import com.velvefen.shopmanager.utils.RemoteSharedPreference

class PushMessageReceiver : JPushMessageReceiver() {
    /**
     * Reads the same fields as the Getui path. A missing key gives null from getString, and a
     * missing pay_time reaches PushHandler as 0 from getLongValue. No notification is built here,
     * unlike the Getui path.
     */
    override fun onMessage(context: Context, customMessage: CustomMessage) {
        Log.e(TAG, "[onMessage] $customMessage")
        // The raw extra is saved to the Ali log store before parsing, so it is recorded even if
        // parseObject then throws.
        AliLogSaveUtil.saveLog("JPush PushMessageReceiver.onNotifyMessageArrived:\t" + customMessage.extra)
        val jsonObject = JSON.parseObject(customMessage.extra)
        val event = jsonObject.getString("event")
        val orderId = jsonObject.getString("order_id")
        val pushTime = jsonObject.getString("push_time")
        val payTime = jsonObject.getLongValue("pay_time")
        PushHandler.handle(context, event, orderId, pushTime, payTime)

        BaseWebActivity.setPushToJs(context, customMessage.extra)
        // The superclass runs only after PushHandler and the web bridge have both returned.
        super.onMessage(context, customMessage)
    }

    override fun onNotifyMessageOpened(
            context: Context, message: NotificationMessage) {
        Log.e(TAG, "[onNotifyMessageOpened] $message")
        // Openings are also written to the Ali log store, but only as a fixed label with no
        // message content.
        AliLogSaveUtil.saveLog("JPush PushMessageReceiver.onNotifyMessageOpened")

        super.onNotifyMessageOpened(context, message)
    }

    /**
     * Arrival and dismissal go only to Logcat, not to the Ali log store.
     */
    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        Log.e(TAG, "[onNotifyMessageArrived] $message")
        super.onNotifyMessageArrived(context, message)
    }

    override fun onNotifyMessageDismiss(context: Context, message: NotificationMessage) {
        Log.e(TAG, "[onNotifyMessageDismiss] $message")
        super.onNotifyMessageDismiss(context, message)
    }

    override fun onRegister(context: Context, registrationId: String) {
        Log.e(TAG, "[onRegister] $registrationId")
        AliLogSaveUtil.saveLog("JPush PushMessageReceiver.onRegister:\t$registrationId")
        // The id is passed positionally here, while the Getui path passes it as the named gPushId
        // argument. It is bound on the server first and then stored locally under jPushId.
        OkHttpApi.bindDevice(registrationId)

        RemoteSharedPreference.put("jPushId", registrationId)
        super.onRegister(context, registrationId)
    }

    override fun onConnected(context: Context, isConnected: Boolean) {
        Log.e(TAG, "[onConnected] $isConnected")
        // Only the connection flag is recorded; this callback does not rebind or re-register.
        AliLogSaveUtil.saveLog("JPush PushMessageReceiver.onConnected:\t$isConnected")

        super.onConnected(context, isConnected)
    }

    override fun onCommandResult(context: Context, cmdMessage: CmdMessage) {
        Log.e(TAG, "[onCommandResult] $cmdMessage")
        super.onCommandResult(context, cmdMessage)
    }

    /**
     * The four operator-result callbacks share one order: log, forward the JPushMessage to the
     * helper singleton, then call super.
     */
    override fun onTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        Log.e(TAG, "[onTagOperatorResult] $jPushMessage")
        TagAliasOperatorHelper.getInstance().onTagOperatorResult(context, jPushMessage)
        super.onTagOperatorResult(context, jPushMessage)
    }

    override fun onCheckTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        Log.e(TAG, "[onCheckTagOperatorResult] $jPushMessage")
        TagAliasOperatorHelper.getInstance().onCheckTagOperatorResult(context, jPushMessage)
        super.onCheckTagOperatorResult(context, jPushMessage)
    }

    override fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {
        Log.e(TAG, "[onAliasOperatorResult] $jPushMessage")
        TagAliasOperatorHelper.getInstance().onAliasOperatorResult(context, jPushMessage)
        super.onAliasOperatorResult(context, jPushMessage)
    }

    override fun onMobileNumberOperatorResult(context: Context, jPushMessage: JPushMessage) {
        Log.e(TAG, "[onMobileNumberOperatorResult] $jPushMessage")
        TagAliasOperatorHelper.getInstance().onMobileNumberOperatorResult(context, jPushMessage)
        super.onMobileNumberOperatorResult(context, jPushMessage)
    }

    companion object {
        private const val TAG = "PushMessageReceiver"
    }
}
