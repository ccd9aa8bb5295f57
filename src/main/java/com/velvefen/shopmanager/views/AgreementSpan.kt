/*
 * Draws this span of text in the accent color with no underline or shadow, and on tap opens
 * WebPageActivity with the agreement page URL and the title from the JSON object.
 */
package com.velvefen.shopmanager.views

import android.content.Context
import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.alibaba.fastjson.JSONObject
import com.velvefen.shopmanager.R
import com.velvefen.shopmanager.activities.WebPageActivity
import com.velvefen.shopmanager.api.UriConstant

// Clickable agreement title that opens the agreement details page
class AgreementSpan(private val context: Context, private val jsonObject: JSONObject) : ClickableSpan() {
	override fun onClick(widget: View) {
		val intent = Intent(context, WebPageActivity::class.java)
		// A missing agree_info_id becomes an empty id, so the URL ends in "?id=&isHideTitle=1".
		intent.putExtra("url", UriConstant.AGREE_WEB_URL + "?id="
				+ (jsonObject.getString("agree_info_id") ?: "") + "&isHideTitle=1")
		intent.putExtra("title", jsonObject.getString("title") ?: "")
		context.startActivity(intent)
	}

	override fun updateDrawState(ds: TextPaint) {
		// Replaces ClickableSpan's default link color and underline.
		ds.color = context.resources.getColor(R.color.colorAccent)
		ds.isUnderlineText = false
		ds.clearShadowLayer()
	}
}
