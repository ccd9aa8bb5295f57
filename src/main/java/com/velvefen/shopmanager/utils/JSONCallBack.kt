/*
 * Base OkHttp-utils callback whose parsing step turns the response body into a fastjson object,
 * giving null when parsing throws; subclasses handle the result.
 */
package com.velvefen.shopmanager.utils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.zhy.http.okhttp.callback.Callback
import okhttp3.Response

//返回体解析为 JSONObject，不是 JSON 时为 null
abstract class JSONCallBack : Callback<JSONObject?>() {
    override fun parseNetworkResponse(response: Response, id: Int): JSONObject? =
        try {
            JSON.parseObject(response.body?.string())
        } catch (e: Exception) {
            null
        }
}
