/*
 * Base service that can move itself to the foreground with a low-importance notification and drop
 * it again. Subclasses call applyNotiKeepMech to start and unApplyNotiKeepMech to stop.
 */
package com.velvefen.shopmanager.keepAlive

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.velvefen.shopmanager.R

/**
 * 前台通知保活，通知 id 1001，避开 PrintAndNotifyService 的状态通知(1)和消息通知(2 起)
 */
open class NotiService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    fun applyNotiKeepMech() {
        // From Android O a notification needs a channel; each call registers it under the same
        // channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "保活", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("保持后台运行")
            .build()
        startForeground(NOTI_ID, notification)
    }

    fun unApplyNotiKeepMech() {
        // STOP_FOREGROUND_REMOVE exists from API 24; both branches leave the foreground state and
        // remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
    }

    companion object {
        private const val CHANNEL_ID = "keepAlive"
        private const val NOTI_ID = 1001
    }
}
