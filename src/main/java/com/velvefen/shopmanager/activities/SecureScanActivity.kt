/*
 * Scanner started for a result with request code 200; the caller reads scan_result in
 * onActivityResult.
 */
package com.velvefen.shopmanager.activities

import android.app.Activity
import android.content.Intent

// SPU加密码扫码，结果回到 onActivityResult（请求码 200）
class SecureScanActivity : ScanActivity() {
    companion object {
        fun start(activity: Activity) {
            activity.startActivityForResult(Intent(activity, SecureScanActivity::class.java), 200)
        }
    }
}
