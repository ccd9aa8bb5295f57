/*
 * Both views are built once for each instance, so getLayout and getWebView always hand back the
 * same pair. Other code finds the page by R.id.web_view.
 */
package com.velvefen.shopmanager.views

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.just.agentweb.IWebLayout
import com.velvefen.shopmanager.R

// AgentWeb's web layout: the page's WebView (id web_view) in a FrameLayout
class WebLayout(activity: Activity) : IWebLayout {
    private val mLayout = FrameLayout(activity)
    private val mWebView = WebView(activity).apply { id = R.id.web_view }

    init {
        // -1 is MATCH_PARENT for both width and height, so the WebView fills the frame.
        mLayout.addView(mWebView, FrameLayout.LayoutParams(-1, -1))
    }

    override fun getLayout(): ViewGroup = mLayout

    override fun getWebView(): WebView = mWebView
}
