/*
 * Sends device bind and unbind requests to the server through shared request builders. Both
 * builders read the stored token on each call and attach it as the Authorization header. They also
 * add the device's unique ID as a device_token parameter. bindDevice and unbindDevice go through
 * postRequest, add three push-related parameters and run the request asynchronously, with
 * callbacks that take no action on either outcome. getRequest and postRequest return unbuilt
 * builders, so callers can add more params before build().
 */
package com.velvefen.shopmanager.api

import android.util.Log

import com.velvefen.shopmanager.constance.GlobalVariables
import com.velvefen.shopmanager.utils.RemoteSharedPreference
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.builder.GetBuilder
import com.zhy.http.okhttp.builder.PostFormBuilder
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call

object OkHttpApi {

    fun bindDevice(
        jPushId: String = "",
        gPushId: String = "",
        alias: String = ""
    ) {             //向服务器申请绑定设备
        Log.d("OkHttpApi", "jpush:$jPushId  gPush$gPushId")
        // Every parameter defaults to an empty string, so a push ID that was not passed is still
        // sent, with an empty value.
        postRequest(UriConstant.BIND)
            .addParams("j_push_registration_id", jPushId)
            .addParams("gt_push_registration_id", gPushId)
            .addParams("alias", alias)
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call, e: Exception, id: Int) {
                }

                override fun onResponse(response: String, id: Int) {
                }
            })
    }

    fun unbindDevice(
        jPushId: String = "",
        gPushId: String = "",
        alias: String = ""
    ) {
        postRequest(UriConstant.UNBIND)
            .addParams("j_push_registration_id", jPushId)
            .addParams("gt_push_registration_id", gPushId)
            .addParams("alias", alias)
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call, e: Exception, id: Int) {
                }

                override fun onResponse(response: String, id: Int) {
                }
            })
    }

    //抽离请求地址，headers，params
    fun getRequest(url: String): GetBuilder {
        // The token is read on every call, so a token saved after login is used by the next
        // request. It is sent exactly as stored, with nothing added in front.
        val token = RemoteSharedPreference.getString("token")
        return OkHttpUtils.get()
            .url(url)
            .addHeader("Authorization", token)
            .addParams("device_token", GlobalVariables.INSTANCE.uniqueID)
    }

    /**
     * Same header and device_token as getRequest, but here device_token goes into the form body
     * instead of the URL query.
     */
    fun postRequest(url: String): PostFormBuilder {
        val token = RemoteSharedPreference.getString("token")
        return OkHttpUtils.post()
            .url(url)
            .addHeader("Authorization", token)
            .addParams("device_token", GlobalVariables.INSTANCE.uniqueID)
    }
}
