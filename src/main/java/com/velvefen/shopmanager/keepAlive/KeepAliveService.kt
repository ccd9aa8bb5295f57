/*
 * Service that applies the NotiService keep-alive mechanism on every start command and removes it
 * in onDestroy before the superclass runs; START_STICKY asks the system to recreate it after it is
 * killed.
 */
package com.velvefen.shopmanager.keepAlive

import android.app.Service
import android.content.Intent

/**
 * 保活service, 具体代码见NotiService
 */

class KeepAliveService : NotiService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        applyNotiKeepMech()
        return Service.START_STICKY
    }

    override fun onDestroy() {
        unApplyNotiKeepMech()
        super.onDestroy()
    }


}
