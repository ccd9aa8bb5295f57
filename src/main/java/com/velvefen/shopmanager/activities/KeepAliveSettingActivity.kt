/*
 * Help page for background running: the included header gets a fixed title and a back button that
 * finishes the page, and the settings button defers to PermissionPageManagement.goToSetting.
 */
package com.velvefen.shopmanager.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.databinding.HeadLayoutBinding
import com.velvefen.shopmanager.utils.PermissionPageManagement

// 后台网络异常提示的“如何设置”页面
class KeepAliveSettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keep_alive_setting)
        // The header is an included layout, so it is bound from its root view, found by ID.
        val head = HeadLayoutBinding.bind(findViewById(R.id.head))
        head.tvTitle.text = "后台运行设置"
        head.tvBack.setOnClickListener { finish() }
        findViewById<View>(R.id.btn_setting).setOnClickListener {
            PermissionPageManagement.goToSetting(this)
        }
    }
}
