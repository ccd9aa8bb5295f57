/*
 * Lists the permission kinds the banner explains, each with its texts.
 */
package com.velvefen.shopmanager.utils

//申请权限时顶部提示的标题和用途
enum class PermissionNotifyType(val title: String, val why: String) {
    CAMERA("相机权限使用说明", "用于扫码和拍照"),
    STORAGE("存储权限使用说明", "用于保存和选择图片")
}
