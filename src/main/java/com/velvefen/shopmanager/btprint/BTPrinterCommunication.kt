/*
 * Turns a tag-based receipt markup into one printer byte stream, writes it over a Bluetooth RFCOMM
 * socket and reports each job's outcome. connect must succeed before parseText, because parseText
 * hands its finished buffer to sendPrintData, which writes to the output stream kept in the
 * companion object. That socket and its streams are shared by every instance. Results travel as
 * messages to a handler on the main looper: what 200 means the write went through and 300 means it
 * failed. A job whose printFrom is 1 is reported to the server through callBack, and any other
 * value is broadcast through BaseWebActivity.
 */
package com.velvefen.shopmanager.btprint

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.velvefen.shopmanager.activities.BaseWebActivity
import com.velvefen.shopmanager.app.MyApplication
import com.velvefen.shopmanager.constance.Constance
import com.zhy.http.okhttp.OkHttpUtils
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.UUID

/**
 * 可在运行时指定蓝牙打印机进行打印操作
 */
class BTPrinterCommunication {

    /**
     * Maps exact tag text, as trimmed between '<' and '>', to the command codes that parseText
     * switches on. initMap fills it once from init. A tag with extra attributes or other spelling
     * finds no entry and is treated as code 100, which emits nothing.
     */
    private val mMap = HashMap<String, Int>()
    /**
     * Runs on the main looper, so the callback or broadcast happens on the main thread whichever
     * thread printed. arg1 carries printFrom and obj carries the order id.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                200 -> if (msg.arg1 == 1) {
                    callBack(true, msg.obj as String)
                } else {
                    BaseWebActivity.sendPrintBroadcast(MyApplication.instance, msg.obj as String, true)
                }
                300 -> if (msg.arg1 == 1) {
                    callBack(false, msg.obj as String)
                } else {
                    BaseWebActivity.sendPrintBroadcast(MyApplication.instance, msg.obj as String, false)
                }
            }
        }
    }

    init {
        initMap()
    }

    @Synchronized
    fun connect(address: String?): Boolean {
        // Returns false at once on a device without a Bluetooth adapter.
        val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) return false

        // An address that is not a valid Bluetooth address makes getRemoteDevice throw; that
        // happens outside both try blocks and reaches the caller.
        val device: BluetoothDevice = adapter.getRemoteDevice(address)

        try {
            // If socket creation throws, the error is swallowed and mBTSocket keeps its previous
            // value; when that is null, the !! below throws inside the second try and connect
            // returns false.
            mBTSocket = device.createRfcommSocketToServiceRecord(mUuid)
        } catch (e: IOException) {
        }

        // Discovery is cancelled before the blocking connect, since an ongoing scan slows the
        // connection attempt.
        adapter.cancelDiscovery()

        return try {
            // Blocks until the link is up or fails; any failure closes whatever was opened and
            // yields false.
            mBTSocket!!.connect()
            mOutputStream = DataOutputStream(mBTSocket!!.outputStream)
            mInputStream = DataInputStream(mBTSocket!!.inputStream)
            true
        } catch (e: Exception) {
            disconnect()
            false
        }
    }

    /**
     * Closes input stream, output stream and socket in that order and clears each field, so a
     * later sendPrintData sees a null stream. With nothing open each step is skipped; an exception
     * from one close skips the later ones and is ignored.
     */
    fun disconnect() {
        try {
            mInputStream?.let {
                it.close()
                mInputStream = null
            }
            mOutputStream?.let {
                it.close()
                mOutputStream = null
            }
            mBTSocket?.let {
                it.close()
                mBTSocket = null
            }
        } catch (e: Exception) {
        }
    }

    private fun sendPrintData(printData: ByteArray, printFrom: Int, orderId: String) {
        // A missing stream posts 300. A write failure disconnects and posts 300 too.
        if (mOutputStream != null) {
            try {
                mOutputStream!!.write(printData, 0, printData.size)
                mOutputStream!!.flush()
                // After a full write and flush a 200 is posted, which the handler routes by
                // printFrom.
                val message = Message()
                message.what = 200
                message.arg1 = printFrom
                message.obj = orderId
                mHandler.sendMessage(message)
            } catch (e: IOException) {
                e.printStackTrace()
                disconnect()
                mHandler.obtainMessage(300, printFrom, 0, orderId).sendToTarget()
            }
        } else {
            val message = Message()
            message.what = 300
            message.arg1 = printFrom
            message.obj = orderId
            mHandler.sendMessage(message)
        }
    }

    /**
     * Reports a job's outcome to the server as order_id plus state "2" for printed or "3" for
     * failed; the response goes to BTPrinterCommunicationCallBack with the same order id and flag.
     * The handler calls this only for jobs whose printFrom is 1.
     */
    fun callBack(isPrint: Boolean, orderId: String) {
        OkHttpUtils.post().url(Constance.API_BASE_URL + "/index/orderPrint/printerBack")
            .addParams("order_id", orderId)
            .addParams("state", if (isPrint) "2" else "3")
            .build()
            .execute(BTPrinterCommunicationCallBack(orderId, isPrint))
    }

    /**
     * Walks the markup tag by tag: each tag's code emits fixed bytes, then the text up to the next
     * '<' is printed as plain text, a QR code or a barcode, depending on that code.
     */
    fun parseText(str: String, printFrom: Int, orderId: String, isBatch: Int) {
        // Output is sized once up front and never grown: three bytes per UTF-8 byte of the markup
        // (no tag or wrapped cell writes more), plus 128, plus a fixed reserve for each </qr> and
        // each </barcode>.
        var len = str.toByteArray(Charsets.UTF_8).size * 3
        len += 128

        if (str.contains("</qr>")) {
            // split keeps the trailing empty piece, so size minus one counts the tags:
            // "a</qr>b</qr>" splits into three pieces, giving two reserves.
            len += 16418 * (str.split("</qr>").size - 1)
        }
        if (str.contains("</barcode>")) {
            len += 13636 * (str.split("</barcode>").size - 1)
        }

        val resBytes = ByteArray(len)
        // index and indexE bound the current tag, indexS starts the text after it, indexR is the
        // next free byte in resBytes, and length is the wrap width in characters for a row's first
        // cell.
        var index = 0
        var indexS = 0
        var indexE = 0
        var indexR = 0
        var length = 0

        indexE = str.indexOf('<')

        // Markup without any '<' returns here with nothing sent and no message posted, so no
        // callback or broadcast follows.
        if (indexE == -1) return

        // Every job starts with these four bytes; the same four are written again after each QR
        // code or barcode.
        resBytes[indexR++] = 27
        resBytes[indexR++] = 64
        resBytes[indexR++] = 28
        resBytes[indexR++] = 38

        // Table state carried between iterations: noBR is set by <tr> until the row's first cell
        // is printed, and moveX asks the next text to be placed at an absolute position. move is
        // the summed width of the cells already placed, maxX the current cell's width, and s with
        // allLines hold wrapped text waiting for </tr>.
        var noBR = false
        var bytes: ByteArray
        var moveX = false
        var move = 0
        var maxX = 0
        var s: String? = null
        var allLines = 0
        // The code of the latest tag decides how the text after it is printed; 100 means plain
        // text with no command bytes.
        var commandCode = 100

        while (true) {
            try {
                index = indexE + 1
                indexE = str.indexOf('>', index)
                // A '<' with no closing '>' ends parsing; what was built so far is still sent.
                if (indexE == -1) {
                    break
                }

                // Characters up to and including space are trimmed, so "< bold >" matches "bold".
                val sub = str.substring(index, indexE).trim { it <= ' ' }

                // 处理表格宽度信息
                if (sub.length > 1 && sub.substring(0, 2) == "td") {
                    // A tag starting with td carries its width after the prefix, so <td30> gives
                    // 30, while a bare <td> or an unparsable suffix keeps 50. The first cell after
                    // <tr> only records its width in move and is printed in place with wrapping;
                    // later cells set moveX and are placed at an absolute position.
                    maxX = 50
                    try {
                        maxX = sub.substring(2).toInt()
                    } catch (e: Exception) {
                    }
                    if (!noBR) {
                        moveX = true
                    } else {
                        move = maxX
                    }
                    commandCode = 100
                } else if (sub.isNotEmpty()) {
                    // 查找命令码
                    commandCode = try {
                        // An unknown tag gives null, whose string "null" fails toInt, so the code
                        // falls back to 100.
                        mMap[sub].toString().trim { it <= ' ' }.toInt()
                    } catch (e: Exception) {
                        100
                    }
                } else {
                    commandCode = 100
                }

                // 处理格式化命令
                when (commandCode) {
                    // Codes 1, 2 and 3 and the closing tags 11, 12 and 13 all write 29 33 and one
                    // value byte; all three closing tags write 0, so any of them undoes any of the
                    // openers.
                    1 -> {
                        resBytes[indexR++] = 29
                        resBytes[indexR++] = 33
                        resBytes[indexR++] = 1
                    }
                    2 -> {
                        resBytes[indexR++] = 29
                        resBytes[indexR++] = 33
                        resBytes[indexR++] = 16
                    }
                    3 -> {
                        resBytes[indexR++] = 29
                        resBytes[indexR++] = 33
                        resBytes[indexR++] = 17
                    }
                    // Codes 5, 6 and 7 write 27 97 with 0, 2 and 1, while their closing tags 14,
                    // 15 and 16 write nothing. An alignment therefore lasts until another
                    // alignment tag, a <tr>, a joint tag or an image.
                    5 -> {
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 97
                        resBytes[indexR++] = 0
                    }
                    6 -> {
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 97
                        resBytes[indexR++] = 2
                    }
                    7 -> {
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 97
                        resBytes[indexR++] = 1
                    }
                    8 -> {
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 69
                        resBytes[indexR++] = 1
                    }
                    11 -> {
                        resBytes[indexR++] = 29
                        resBytes[indexR++] = 33
                        resBytes[indexR++] = 0
                    }
                    // Ends the row with CR LF, then prints the first cell's held-back text, length
                    // characters per line. With length 8 and a 40-character cell, the cell printed
                    // characters 0 to 23 and left 24 to 39 in s with allLines 2, so this loop
                    // prints 24 to 31, then 32 to 39, each followed by CR LF.
                    19 -> {
                        resBytes[indexR++] = 13
                        resBytes[indexR++] = 10
                        while (allLines > 0) {
                            bytes = s!!.toByteArray(charset("GBK"))
                            if (allLines > 1) {
                                bytes = s!!.substring(0, length).toByteArray(charset("GBK"))
                                s = s!!.substring(length)
                            }
                            for (aByte in bytes) {
                                resBytes[indexR++] = aByte
                            }
                            resBytes[indexR++] = 13
                            resBytes[indexR++] = 10
                            allLines--
                        }
                        move = 0
                        length = 0
                        s = null
                        allLines = 0
                    }
                    // <tr> writes the same bytes as <left> and sets noBR, so the row's first cell
                    // is wrapped instead of positioned.
                    18 -> {
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 97
                        resBytes[indexR++] = 0
                        noBR = true
                    }
                    9 -> {
                        resBytes[indexR++] = 13
                        resBytes[indexR++] = 10
                    }
                    20, 100 -> {
                        // 不处理
                    }
                    21, 14, 15, 16 -> {
                        // 不处理
                    }
                    17 -> {
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 69
                        resBytes[indexR++] = 0
                    }
                    // Prints a row of asterisks, a line break, then the same bytes as <left>,
                    // closing what <joint> opened.
                    22 -> {
                        // 联合结束
                        bytes = "**********".toByteArray(charset("GBK"))
                        for (aByte in bytes) {
                            resBytes[indexR++] = aByte
                        }
                        resBytes[indexR++] = 0x0D
                        resBytes[indexR++] = 0x0A
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 97
                        resBytes[indexR++] = 0
                    }
                    // Thirty-two dashes with no line break of their own.
                    4 -> {
                        // 分割线
                        bytes = "--------------------------------".toByteArray(charset("GBK"))
                        for (aByte in bytes) {
                            resBytes[indexR++] = aByte
                        }
                    }
                    // Writes the same bytes as <middle>, then asterisks without a line break, so
                    // the following text continues on that line.
                    10 -> {
                        // 联合
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 97
                        resBytes[indexR++] = 1
                        bytes = "**********".toByteArray(charset("GBK"))
                        for (aByte in bytes) {
                            resBytes[indexR++] = aByte
                        }
                    }
                    13 -> {
                        resBytes[indexR++] = 29
                        resBytes[indexR++] = 33
                        resBytes[indexR++] = 0
                    }
                    12 -> {
                        resBytes[indexR++] = 29
                        resBytes[indexR++] = 33
                        resBytes[indexR++] = 0
                    }
                }

                // 获取内容
                indexS = indexE + 1
                // The text runs to the next '<'; if there is none it is dropped, so "<bold>Hi"
                // prints nothing for Hi.
                indexE = str.indexOf('<', indexS)
                if (indexE == -1) {
                    break
                }

                var content = str.substring(indexS, indexE).trim { it <= ' ' }
                if (content.isEmpty()) {
                    // Empty text skips straight to the next tag, since indexE already sits on its
                    // '<'.
                    continue
                }

                // Text after </qr> or </barcode> finds no map entry and prints as plain text.
                if (commandCode == 23) {
                    // 二维码
                    val bitmapQRCode = ErWeiMaHelper.Create2DCode(content, 240, 240)
                    val imageHeader = byteArrayOf(0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00,
                        0x1B, 0x40,
                        0x1B, 0x33, 0x00,
                        0x1B, 0x61, 0x31)
                    // A null bitmap writes nothing for this text and parsing goes on; a null from
                    // genBitmapCode throws at !! and fails the job with a 300.
                    if (bitmapQRCode != null) {
                        val qrBytes = PicFromPrintUtils.genBitmapCode(bitmapQRCode, false, false)
                        val imageFooter = byteArrayOf(0x1D, 0x4C, 0x1F, 0x00)
                        for (b in imageHeader) {
                            resBytes[indexR++] = b
                        }
                        for (b in qrBytes!!) {
                            resBytes[indexR++] = b
                        }
                        for (b in imageFooter) {
                            resBytes[indexR++] = b
                        }
                        // After the image the job's opening four bytes are repeated, then the same
                        // bytes as <middle> and four CR LF pairs, so size and bold settings from
                        // before the image don't carry on.
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 64
                        resBytes[indexR++] = 28
                        resBytes[indexR++] = 38
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 97
                        resBytes[indexR++] = 1
                        resBytes[indexR++] = 13
                        resBytes[indexR++] = 10
                        resBytes[indexR++] = 13
                        resBytes[indexR++] = 10
                        resBytes[indexR++] = 13
                        resBytes[indexR++] = 10
                        resBytes[indexR++] = 13
                        resBytes[indexR++] = 10
                        for (b in imageFooter) {
                            resBytes[indexR++] = b
                        }
                    }
                } else if (commandCode == 24) {
                    // 条形码
                    val bitmapBarCode = ErWeiMaHelper.getBarCodeWithoutPadding(400, 400, 150, content)
                    val imageHeader = byteArrayOf(0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00,
                        0x1B, 0x40,
                        0x1B, 0x33, 0x00,
                        0x1B, 0x61, 0x31)
                    // Same byte layout as the QR branch, built from a barcode bitmap of the text.
                    if (bitmapBarCode != null) {
                        val codeBytes = PicFromPrintUtils.genBitmapCode(bitmapBarCode, false, false)
                        val imageFooter = byteArrayOf(0x1D, 0x4C, 0x1F, 0x00)
                        for (b in imageHeader) {
                            resBytes[indexR++] = b
                        }
                        for (b in codeBytes!!) {
                            resBytes[indexR++] = b
                        }
                        for (b in imageFooter) {
                            resBytes[indexR++] = b
                        }
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 64
                        resBytes[indexR++] = 28
                        resBytes[indexR++] = 38
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 97
                        resBytes[indexR++] = 1
                        resBytes[indexR++] = 13
                        resBytes[indexR++] = 10
                        resBytes[indexR++] = 13
                        resBytes[indexR++] = 10
                        resBytes[indexR++] = 13
                        resBytes[indexR++] = 10
                        resBytes[indexR++] = 13
                        resBytes[indexR++] = 10
                        // Writes the whole buffer, unused tail included, to standard output as
                        // UTF-8.
                        print(String(resBytes, Charsets.UTF_8))
                        for (b in imageFooter) {
                            resBytes[indexR++] = b
                        }
                    }
                } else {
                    // GBK takes two bytes per Chinese character and one per ASCII character, never
                    // more than UTF-8, so the up-front sizing holds.
                    bytes = content.toByteArray(charset("GBK"))
                    // 处理定点（表格）
                    if (moveX) {
                        // 27 36 is followed by a two-byte position, low byte first.
                        resBytes[indexR++] = 27
                        resBytes[indexR++] = 36
                        var xVal: Int
                        if (isNumber(content)) {
                            // With maxX 50 and move 50, 50 * 3.84 gives 192. Numeric "12.5" gets
                            // (192 / 12 - 4) * 12 / 2 + 8 * 24 = 72 + 192 = 264. "Tea" gets 192 +
                            // (192 / 24 - 3) * 24 / 2 = 252. Both centre the text in the cell
                            // after those already placed, numbers in 12-unit steps and other text
                            // in 24-unit steps.
                            xVal = ((maxX * 3.84).toInt() / 12 - content.length) * 12 / 2 + (move * 3.84 / 24).toInt() * 24
                        } else {
                            xVal = (move * 3.84 / 24).toInt() * 24 + ((maxX * 3.84).toInt() / 24 - content.length) * 24 / 2
                        }
                        // move now ends at this cell's right edge, the start for the next td.
                        move += maxX
                        // 264 is written as 8, then 1.
                        resBytes[indexR++] = (xVal % 256 and 0xff).toByte()
                        resBytes[indexR++] = (xVal / 256 and 0xff).toByte()
                        moveX = false
                    }
                    // 换行逻辑
                    if (noBR) {
                        // For maxX 50, length is 8. A 20-character cell gives lines 3, aL 1 and
                        // allLines 1. The first 8 characters print with a line break, the next 8
                        // print below, and the last 4 wait in s until </tr>. A maxX under 7 gives
                        // length 0; the division then throws and the job is reported as failed.
                        length = (maxX * 3.84 / 24).toInt()
                        val lines = (content.length + length - 1) / length
                        if (lines > 1) {
                            bytes = content.substring(0, length).toByteArray(charset("GBK"))
                            // Half of the extra lines, rounded down, print now and the rest wait
                            // for </tr>. With 2 lines aL is 0, so the first length characters
                            // print in place and the remainder goes to s.
                            var aL = (lines - 1) / 2
                            allLines = lines - (aL + 1)
                            while (aL > 0) {
                                for (aByte in bytes) {
                                    resBytes[indexR++] = aByte
                                }
                                resBytes[indexR++] = 13
                                resBytes[indexR++] = 10
                                aL--
                                content = content.substring(length)
                                bytes = content.substring(0, length).toByteArray(charset("GBK"))
                            }
                            // s holds everything after the chunk still in bytes, which the loop
                            // below prints.
                            s = content.substring(length)
                        } else {
                            allLines = 0
                        }
                        // Only a row's first cell wraps; later cells keep noBR false and are
                        // positioned instead.
                        noBR = false
                    }

                    for (aByte in bytes) {
                        resBytes[indexR++] = aByte
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure in the walk, including an index past the end of resBytes, abandons
                // the whole job: nothing is sent and a 300 is posted.
                mHandler.obtainMessage(300, printFrom, 0, orderId).sendToTarget()
                return
            }
        }

        try {
            // Three CR LF pairs end every job, and copyOf cuts the buffer to the bytes written. An
            // exception here is only logged, so no result message is posted for that job.
            resBytes[indexR++] = 0x0D
            resBytes[indexR++] = 0x0A
            resBytes[indexR++] = 0x0D
            resBytes[indexR++] = 0x0A
            resBytes[indexR++] = 0x0D
            resBytes[indexR++] = 0x0A
            sendPrintData(resBytes.copyOf(indexR), printFrom, orderId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun parseQR(qrCode: String, resBytes: ByteArray, cur: Int) {
    }

    /**
     * True only for non-empty text made solely of digits, '-' and '.', such as "-3.5" or "1-2";
     * parseText uses it to choose the 12-unit placement.
     */
    private fun isNumber(str: String): Boolean {
        val chars = str.toCharArray()
        val length = chars.size
        if (length == 0) return false

        var i = 0
        while (i < length) {
            val ch = chars[i++]
            if (ch in '0'..'9' || ch == '-' || ch == '.') continue
            return false
        }
        return true
    }

    /**
     * Codes 14, 15, 16, 20 and 21 emit nothing; tags beginning with td are matched by prefix
     * before this map is consulted.
     */
    private fun initMap() {
        mMap["dh"] = 1
        mMap["dw"] = 2
        mMap["dwh"] = 3
        mMap["dividing/"] = 4
        mMap["left"] = 5
        mMap["right"] = 6
        mMap["middle"] = 7
        mMap["bold"] = 8
        mMap["br/"] = 9
        mMap["joint"] = 10
        mMap["/dh"] = 11
        mMap["/dw"] = 12
        mMap["/dwh"] = 13
        mMap["/left"] = 14
        mMap["/right"] = 15
        mMap["/middle"] = 16
        mMap["/bold"] = 17
        mMap["tr"] = 18
        mMap["/tr"] = 19
        mMap["td"] = 20
        mMap["/td"] = 21
        mMap["/joint"] = 22
        mMap["qr"] = 23
        mMap["barcode"] = 24
    }

    companion object {
        /**
         * The well-known Serial Port Profile UUID, used to open the RFCOMM socket.
         */
        private val mUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Socket and streams live in the companion object, so every instance shares one
         * connection, and connect on any instance assigns the socket all of them use.
         */
        private var mBTSocket: BluetoothSocket? = null
        private var mOutputStream: DataOutputStream? = null
        private var mInputStream: DataInputStream? = null
    }
}
