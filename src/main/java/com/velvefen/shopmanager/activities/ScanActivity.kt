/*
 * Runs a barcode scanner that returns the first decoded text as the scan_result extra with
 * RESULT_OK, then closes. Subclasses can wrap the scanner through contentView, and the camera
 * resumes and pauses with the activity.
 */
package com.velvefen.shopmanager.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

// 扫码：扫到一个码后以 scan_result 返回
open class ScanActivity : AppCompatActivity() {

    lateinit var barcodeView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        barcodeView = DecoratedBarcodeView(this)
        barcodeView.setStatusText("将二维码/条码放入框内，即可自动扫描")
        setContentView(contentView(barcodeView))
        // decodeSingle fires once, so only the first code read is returned.
        barcodeView.decodeSingle { result ->
            setResult(RESULT_OK, Intent().putExtra("scan_result", result.text))
            finish()
        }
    }

    // 子类可在扫码框外加内容
    open fun contentView(scanner: View): View = scanner

    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }
}
