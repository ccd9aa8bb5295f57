/*
 * Receives Getui SDK callbacks and routes them into the app. The client id is saved in remote
 * preferences and bound to the device on the server. Each pass-through message is decoded as UTF-8
 * JSON and sent on to PushHandler, the web page bridge and a system notification. The other
 * callbacks are empty. The companion helpers send feedback to Getui with a fixed code, keyed by
 * the task and message ids that onReceiveMessageData also hands to createNotify.
 */
package com.velvefen.shopmanager.push.getui

import android.content.Context
import android.util.Log

import com.alibaba.fastjson.JSON
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.velvefen.shopmanager.activities.BaseWebActivity
import com.velvefen.shopmanager.api.OkHttpApi
import com.velvefen.shopmanager.push.PushHandler
import com.velvefen.shopmanager.services.PrintAndNotifyService
import com.velvefen.shopmanager.utils.RemoteSharedPreference

import kotlin.text.Charsets

class MyGTIntentService : GTIntentService() {
    override fun onReceiveClientId(context: Context, clientid: String) {
        Log.e(TAG, "onReceiveClientId -> clientid = " + clientid)
        // Kept under the key gPushId; the JPush receiver stores its own id under jPushId, so each
        // provider's id has its own key.
        RemoteSharedPreference.put("gPushId", clientid)
        OkHttpApi.bindDevice(gPushId = clientid)
    }

    override fun onReceiveOnlineState(context: Context, online: Boolean) {
    }

    override fun onReceiveMessageData(context: Context, msg: GTTransmitMessage) {
        val payload = String(msg.payload, Charsets.UTF_8)
        // Logged before parsing, so the raw text is recorded even when parsing then fails.
        Log.d(TAG, "receiver payload = $payload")
        val taskid = msg.taskId
        val messageid = msg.messageId


        // Text that does not parse to a JSON object ends the method with an exception before any
        // handler runs. For a missing key, getString gives null and getLongValue gives 0.
        val jsonObject = JSON.parseObject(payload)
        val event = jsonObject.getString("event")
        val orderId = jsonObject.getString("order_id")
        val pushTime = jsonObject.getString("push_time")
        val payTime = jsonObject.getLongValue("pay_time")
        PushHandler.handle(context, event, orderId, pushTime, payTime)
        Log.d(TAG, payload)
        // The web layer receives the whole payload text, including keys such as title and body
        // that are not passed to PushHandler.
        BaseWebActivity.setPushToJs(context, payload)
        val title = jsonObject.getString("title")
        val body = jsonObject.getString("body")
        PrintAndNotifyService.createNotify(context, title, body, taskid, messageid)
    }

    override fun onReceiveCommandResult(context: Context, cmdMessage: GTCmdMessage) {
    }

    override fun onNotificationMessageArrived(context: Context, msg: GTNotificationMessage) {}

    override fun onNotificationMessageClicked(context: Context, msg: GTNotificationMessage) {}

    override fun onReceiveServicePid(context: Context, pid: Int) {}

    companion object {
        private const val TAG = "MyGTIntentService"

        /**
         * Returns the Boolean from the PushManager singleton unchanged; pushGtClick differs only
         * in its fixed code.
         */
        fun pushGtShow(context: Context, taskid: String, messageid: String): Boolean {
            return PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 60001)
        }

        fun pushGtClick(context: Context, taskid: String, messageid: String): Boolean {
            return PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 60002)
        }
    }
}
