/*
 * Encodes text into QR and CODE_128 bitmaps with ZXing; both go through toBitmap, which samples
 * the bit matrix into black and white pixels.
 */
package com.velvefen.shopmanager.btprint

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

object ErWeiMaHelper {
    //二维码图片，生成失败返回 null
    fun Create2DCode(text: String, w: Int, h: Int): Bitmap? = try {
        // UTF-8 is set so non-ASCII text encodes; the bitmap keeps the matrix's own size.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        toBitmap(matrix, matrix.width, matrix.height)
    } catch (e: WriterException) {
        null
    }

    //CODE_128 条形码，无白边，按 displayW x h 输出；内容不能编码时返回 null
    fun getBarCodeWithoutPadding(w: Int, displayW: Int, h: Int, text: String): Bitmap? = try {
        toBitmap(MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, w, h, mapOf(EncodeHintType.MARGIN to 0)), displayW, h)
    } catch (e: Exception) {
        null
    }

    // 把码阵缩放到 w x h 的黑白图
    private fun toBitmap(m: BitMatrix, w: Int, h: Int): Bitmap {
        // Nearest-neighbour sampling: output pixel (x, y) reads cell (x*m.width/w, y*m.height/h),
        // so a matrix 100 wide drawn at w 200 sends x 150 to column 75.
        val pixels = IntArray(w * h) { i ->
            if (m.get(i % w * m.width / w, i / w * m.height / h)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
