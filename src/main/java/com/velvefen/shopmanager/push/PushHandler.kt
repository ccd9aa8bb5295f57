package com.velvefen.shopmanager.push

import android.content.Context

import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.constance.GlobalVariables
import com.velvefen.shopmanager.utils.CommonUtils

import java.security.MessageDigest

object PushHandler {
    /**
     * JPush and Getui both deliver each message: the MD5 of its fields goes into GlobalVariables'
     * hash queue, so only the first delivery plays the alert. Synchronized because the two
     * receivers may run on different threads.
     */
    @Synchronized
    fun handle(context: Context, event: String?, orderId: String?, pushTime: String?, payTime: Long) {
        val key = "$event|$orderId|$pushTime|$payTime"
        val hash = MessageDigest.getInstance("MD5").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        if (GlobalVariables.INSTANCE.isPrinted(hash)) {
            CommonUtils.tag("PushHandler repeated", key)
            return
        }
        GlobalVariables.INSTANCE.offerPrintHash(hash)
        CommonUtils.tag("PushHandler", key)
        //播放推送提示音
        PushMediaPlayer.INSTANCE.playSendSound(context, R.raw.push_alert)
    }
}
