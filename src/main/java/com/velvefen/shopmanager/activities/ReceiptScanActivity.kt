/*
 * Puts a black bar with the receipt amount above the scanner inherited from ScanActivity; the scan
 * result flow is unchanged.
 */
package com.velvefen.shopmanager.activities

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

// 收款扫码：扫码框上方显示收款金额 shop_pay
class ReceiptScanActivity : ScanActivity() {
    override fun contentView(scanner: View): View {
        val amount = TextView(this)
        amount.text = "收款金额：" + (intent.getStringExtra("shop_pay") ?: "")
        amount.textSize = 22f
        amount.setTextColor(Color.WHITE)
        amount.setBackgroundColor(Color.BLACK)
        amount.gravity = Gravity.CENTER
        amount.setPadding(0, 48, 0, 48)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(amount)
        // Width -1 is MATCH_PARENT; height 0 with weight 1 gives the scanner all the height left
        // below the amount bar.
        layout.addView(scanner, LinearLayout.LayoutParams(-1, 0, 1f))
        return layout
    }
}
