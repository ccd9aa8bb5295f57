/*
 * Fixed messages shown to users for Bluetooth printer connection states.
 */
package com.velvefen.shopmanager.btprint

object LingDianPrintConstant {
    const val cBTPrinterConnectFail = "连接打印机失败，请确认打印机已开启"
    const val cBTPrinterConnectSuccess = "打印机连接成功"
    const val cRetryConnectBTPrinter = "正在重新连接打印机..."
    const val cNotConnectBTPrinter = "未连接蓝牙打印机，是否前往连接？"
}
