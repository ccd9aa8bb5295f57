/*
 * Holds the API base URL, read from string resources when first accessed.
 */
package com.velvefen.shopmanager.constance

import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.app.MyApplication

object Constance {
    @JvmField
    val API_BASE_URL: String = MyApplication.instance.resources.getString(R.string.api_base_url)

}
