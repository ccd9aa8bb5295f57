/*
 * Process-wide singleton holding a uniqueID loaded from RemoteSharedPreference, a bounded record
 * of recent print hashes used to detect repeat prints, and a logout that blanks the stored token
 * and autoPrint values.
 */
package com.velvefen.shopmanager.constance

import android.text.TextUtils
import com.velvefen.shopmanager.utils.RemoteSharedPreference
import java.util.LinkedList
import java.util.Queue

enum class GlobalVariables {
    INSTANCE;

    var uniqueID: String? = null
        get() {
            // While still empty, the value is re-read from preferences on every access.
            if (TextUtils.isEmpty(field)) {
                field = RemoteSharedPreference.getString("uniqueID")
            }
            return field
        }

    fun isPrinted(printMD5: String): Boolean {
        return printed.contains(printMD5)
    }

    fun offerPrintHash(printMD5: String) {
        printed.offer(printMD5)
        // Keeps at most 50 hashes, so the 51st offer evicts the oldest.
        if (printed.size > 50) {
            printed.poll()
        }
    }

    fun logout() {
        RemoteSharedPreference.put("token", "")
        RemoteSharedPreference.put("autoPrint", "")
    }

    companion object {
        var printed: Queue<String> = LinkedList()
    }
}
