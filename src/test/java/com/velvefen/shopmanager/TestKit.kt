package com.velvefen.shopmanager

import android.media.AudioManager
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import com.velvefen.shopmanager.activities.BaseWebActivity
import com.velvefen.shopmanager.btprint.BlueToothPrintManagerThread
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.net.InetAddress
import java.time.Duration

/** Shared test helpers: the server on loopback, the main looper, the page's bridge and its last javascript: URL. */
object TestKit {
    /** The port that the test build's api.base.url names (see README). */
    const val PORT = 18080

    fun server(): MockWebServer = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), PORT) }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until [done] holds (OkHttp and the printer thread answer from their own threads). */
    fun waitFor(seconds: Long = 5, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Disconnects a connected printer (message 9) and ends the print thread, so the next test starts without one. */
    fun endPrinter() {
        if (BlueToothPrintManagerThread.isConnected()) {
            BlueToothPrintManagerThread.instance!!.sendMsg(Message.obtain().apply { what = 9 })
            waitFor { !BlueToothPrintManagerThread.isConnected() }
        }
        BlueToothPrintManagerThread.quitThread()
    }

    /** Lets the alert sound play here: media volume above 0 and the raw tone known to Robolectric's player. */
    fun alertSoundPlays() {
        val app = RuntimeEnvironment.getApplication()
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.push_alert}"), MediaInfo(10000, 0))
    }

    fun page(activity: BaseWebActivity): WebView = activity.findViewById(R.id.web_view)

    fun bridge(activity: BaseWebActivity) =
        shadowOf(page(activity)).getJavascriptInterface("lingdian") as BaseWebActivity.WebAppInterface

    fun lastJs(activity: BaseWebActivity): String? = shadowOf(page(activity)).lastLoadedUrl
}
