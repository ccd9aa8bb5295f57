/*
 * Saves a bitmap as a PNG into the shared image collection by inserting a MediaStore row named
 * with the current time, then writing the compressed image to that row's output stream.
 */
package com.velvefen.shopmanager.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore

object FileUtils {
    //保存图片到相册
    fun saveWxBitmap(context: Context, bitmap: Bitmap) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "wx_${System.currentTimeMillis()}.png")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        val resolver = context.contentResolver
        // If the insert yields no uri, the method returns and writes nothing.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
