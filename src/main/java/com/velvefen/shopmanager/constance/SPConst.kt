/*
 * String keys for storage, location and camera permission entries.
 */
package com.velvefen.shopmanager.constance

object SPConst {
    const val FIRST_STORAGE_PERMISSION = "storage_permission"
    const val FIRST_LOCATION_PERMISSION = "location_permission"
    const val FIRST_CAMERA_PERMISSION = "camera_permission"
}
