/*
 * Checks that one launch leaves a non-empty uniqueID in storage. It also checks that the url_index
 * string is loaded into the page's WebView, and that the bridge named lingdian is a
 * BaseWebActivity.WebAppInterface.
 */
package com.velvefen.shopmanager

import android.webkit.WebView
import com.velvefen.shopmanager.activities.BaseWebActivity
import com.velvefen.shopmanager.app.MyApplication
import com.velvefen.shopmanager.utils.RemoteSharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsOnTheShopHomePageWithItsBridge() {
        val activity = AppStart.launch().get()
        // Nothing in this test stores uniqueID, so the launch itself must have written it.
        assertTrue(RemoteSharedPreference.getString("uniqueID").isNotEmpty())
        val page = shadowOf(activity.findViewById<WebView>(R.id.web_view))
        assertEquals(MyApplication.instance.getString(R.string.url_index), page.lastLoadedUrl)
        assertTrue(page.getJavascriptInterface("lingdian") is BaseWebActivity.WebAppInterface)
    }
}
