/*
 * Holds the server endpoints the app calls, each built by appending a path to the shared API base
 * URL, plus one fixed agreement page address.
 */
package com.velvefen.shopmanager.api

import com.velvefen.shopmanager.constance.Constance

object UriConstant {
    val ERGODIC_PRINT_NEW = Constance.API_BASE_URL + "/shop/v1/printer/ergodicPrintNew"
    val BIND = Constance.API_BASE_URL + "/general/v1/device/bind"
    val UNBIND = Constance.API_BASE_URL + "/general/v1/device/unBind"
    const val AGREE_WEB_URL = "https://o2o.vendor.example/shop/AgreementDetails"
    val GET_AGREE = Constance.API_BASE_URL + "/platform/v2/Agreement/getHomeTypeAgreementList"

}
