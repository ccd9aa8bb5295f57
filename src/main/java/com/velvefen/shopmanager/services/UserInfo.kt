/*
 * Answers whether a user is logged in and logs them out, both from values in
 * RemoteSharedPreference.
 */
package com.velvefen.shopmanager.services

import com.velvefen.shopmanager.api.OkHttpApi
import com.velvefen.shopmanager.constance.GlobalVariables
import com.velvefen.shopmanager.utils.RemoteSharedPreference

object UserInfo {
    //保存了 token 即为已登录
    val isLogin: Boolean
        get() = RemoteSharedPreference.getString("token").isNotEmpty()

    //退出登录：先用保存的推送 id 和别名解绑设备，再清除登录信息
    fun loginOut() {
        // The three stored values are read here, before GlobalVariables.logout runs.
        OkHttpApi.unbindDevice(
            RemoteSharedPreference.getString("jPushId"),
            RemoteSharedPreference.getString("gPushId"),
            RemoteSharedPreference.getString("alias")
        )
        GlobalVariables.INSTANCE.logout()
    }
}
