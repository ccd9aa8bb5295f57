/*
 * Launches the app's main activity under Robolectric and prints its view tree. Each view gets one
 * line, indented by its depth, showing its class name, its resource entry name and either the
 * WebView's last loaded URL or a TextView's text. The other test classes use launch as their
 * common starting point.
 */
package com.velvefen.shopmanager

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.velvefen.shopmanager.activities.BaseWebActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The README's start: MyApplication and the launcher activity under Robolectric, then the screen's views. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        println(describe(launch().get().window.decorView))
    }

    companion object {
        /** Starts BaseWebActivity as the launcher does: created, resumed, visible and focused. */
        fun launch(): ActivityController<BaseWebActivity> {
            // After setup, window focus is given separately. Then 300 ms of queued main-looper
            // work runs, so delayed start-up steps happen before the caller looks.
            val controller = Robolectric.buildActivity(BaseWebActivity::class.java).setup()
            controller.windowFocusChanged(true)
            TestKit.idle(300)
            return controller
        }

        fun describe(view: View, depth: Int = 0): String {
            // Only positive ids are looked up. If a name lookup throws, the id is left out of the
            // line.
            val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val extra = when (view) {
                is WebView -> " url=" + shadowOf(view).lastLoadedUrl
                is TextView -> " \"" + view.text + "\""
                else -> ""
            }
            val line = "  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + extra + "\n"
            // Children are described recursively at depth + 1, so each level is indented two more
            // spaces.
            return line + if (view is ViewGroup) (0 until view.childCount).joinToString("") { describe(view.getChildAt(it), depth + 1) } else ""
        }
    }
}
