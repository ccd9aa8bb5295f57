/*
 * Turns a bitmap into one printer raster command, one bit per pixel.
 */
package com.velvefen.shopmanager.btprint

import android.graphics.Bitmap
import android.graphics.Color

object PicFromPrintUtils {
    /**
     * 图片转 ESC/POS 光栅位图指令 GS v 0：每行 (宽+7)/8 字节，高位在左，深色点为 1。
     * gray、doubleSize 调用方都传 false，不做处理（原尺寸黑白）
     */
    fun genBitmapCode(bitmap: Bitmap, gray: Boolean, doubleSize: Boolean): ByteArray? {
        val w = bitmap.width
        val h = bitmap.height
        val rowBytes = (w + 7) / 8
        val out = ByteArray(8 + rowBytes * h)
        // The header carries width in bytes and height in dots, low byte first: a 384 by 300 image
        // gives 48,0 and 44,1.
        byteArrayOf(0x1D, 0x76, 0x30, 0, (rowBytes % 256).toByte(), (rowBytes / 256).toByte(), (h % 256).toByte(), (h / 256).toByte())
            .copyInto(out)
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val c = pixels[y * w + x]
                // Weighted luminance from 0 to 255; a pixel is inked only when it is also at least
                // half opaque.
                val lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
                // 透明的点当作白色
                if (Color.alpha(c) >= 128 && lum < 128) {
                    // x 10 lands in byte 10/8 = 1 of its row as bit 0x80 shr 2 = 0x20, so the
                    // leftmost pixel takes the high bit.
                    val i = 8 + y * rowBytes + x / 8
                    out[i] = (out[i].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return out
    }
}
