/*
 * Shows a web page under the shared header, taking the title and url from the launching intent's
 * extras.
 */
package com.velvefen.shopmanager.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.databinding.HeadLayoutBinding

// 网页页面（协议详情等）：标题取 title，地址取 url
class WebPageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_page)
        val head = HeadLayoutBinding.bind(findViewById(R.id.head))
        // A missing title extra leaves the header title empty.
        head.tvTitle.text = intent.getStringExtra("title")
        head.tvBack.setOnClickListener { finish() }
        val webView = findViewById<WebView>(R.id.wv_page)
        // 页内跳转留在本页
        webView.webViewClient = WebViewClient()
        // Pages that rely on JavaScript or DOM storage need both switched on.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
