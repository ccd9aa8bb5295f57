/*
 * Opens the system's application details screen for this app's own package, using a package: URI
 * built from the activity.
 */
package com.velvefen.shopmanager.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object PermissionPageManagement {
    //打开本应用的系统设置页
    fun goToSetting(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
