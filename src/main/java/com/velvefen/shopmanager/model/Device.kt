/*
 * Holds a found Bluetooth device's name and MAC, both empty by default.
 */
package com.velvefen.shopmanager.model

//搜索到的蓝牙设备
class Device {
    var name: String = ""
    var mac: String = ""
}
