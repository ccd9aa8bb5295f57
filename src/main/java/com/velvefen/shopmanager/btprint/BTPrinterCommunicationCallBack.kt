/*
 * Logs the server's reply to a print report, on error or on success, tagged with the order ID and
 * print flag; it does nothing else.
 */
package com.velvefen.shopmanager.btprint

import com.velvefen.shopmanager.utils.AliLogSaveUtil
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call

//打印结果回传服务器的回调，结果写入日志
class BTPrinterCommunicationCallBack(private val orderId: String, private val isPrint: Boolean) : StringCallback() {
    override fun onError(call: Call, e: Exception, id: Int) {
        // Fields are tab-separated; the exception or response body follows on the next line.
        AliLogSaveUtil.saveLog("BTPrinterCommunication:\tcallBack onError\torderId:\t$orderId\tisPrint:\t$isPrint\n$e")
    }

    override fun onResponse(response: String, id: Int) {
        AliLogSaveUtil.saveLog("BTPrinterCommunication:\tcallBack onResponse\torderId:\t$orderId\tisPrint:\t$isPrint\n$response")
    }
}
