/*
 * Shows push, network, battery-optimization and media-volume status, and lets the user reconnect
 * push or open system settings. showState reads every value afresh from the system services, so it
 * runs in each onResume, which also covers returning from settings, and again after a reconnect
 * tap.
 */
package com.velvefen.shopmanager.activities

import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.jpush.android.api.JPushInterface
import com.velvefen.shopmanager.databinding.ActivityPushSettingBinding
import com.velvefen.shopmanager.push.PushUtils
import com.velvefen.shopmanager.utils.PermissionPageManagement

// 推送设置：推送、网络、电池优化、媒体音量的状态，重连推送，去系统设置
class PushSettingActivity : AppCompatActivity() {

    /**
     * Created on first use; setContentView in onCreate is the first access.
     */
    private val binding: ActivityPushSettingBinding by lazy { ActivityPushSettingBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.head.tvTitle.text = "推送设置"
        binding.head.tvBack.setOnClickListener { finish() }
        binding.btnReconnect.setOnClickListener {
            // resumePush is called only when push is stopped, so a tap while push runs only resets
            // the alias.
            if (JPushInterface.isPushStopped(this)) {
                JPushInterface.resumePush(applicationContext)
            }
            // 重新设置别名
            val alias = intent.getStringExtra("alias")
            // A null or empty alias extra skips the alias reset; PushUtils posts the JPush call to
            // this main-looper Handler.
            if (!alias.isNullOrEmpty()) {
                PushUtils.setTopic(applicationContext, Handler(Looper.getMainLooper()), alias)
            }
            Toast.makeText(this, "正在重新连接推送", Toast.LENGTH_SHORT).show()
            showState()
        }
        binding.btnIntoSetting.setOnClickListener { PermissionPageManagement.goToSetting(this) }
    }

    // 从设置页返回时刷新
    override fun onResume() {
        super.onResume()
        showState()
    }

    private fun showState() {
        binding.tvPushState.text = if (JPushInterface.isPushStopped(this)) "推送已停止" else "推送正常"
        val network = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        binding.tvConnectionState.text = if (network?.isConnected == true) "已连接" else "未连接"
        // Below API 23 there is no battery-optimization check, so the state counts as ignored.
        val ignoring = Build.VERSION.SDK_INT < 23 ||
                (getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)
        binding.tvBatteryState.text = if (ignoring) "已忽略" else "未忽略（会影响后台接收）"
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        // Current over maximum music-stream volume, e.g. volume 7 with maximum 15 reads 7/15.
        binding.tvVolume.text = "${audio.getStreamVolume(AudioManager.STREAM_MUSIC)}/${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}"
    }
}
