/*
 * Drives Bluetooth printing end to end under Robolectric. The web page's bridge asks for a print,
 * and PrintAndNotifyService and BlueToothPrintManagerThread send ESC/POS bytes over an RFCOMM
 * socket whose output is an Out stream. The page then learns the result through getPrintInfo.
 * socket() must run before anything connects, and start() stores the printer address before
 * launching so the service finds it. Parser tests skip the service: parse() calls
 * BTPrinterCommunication.parseText directly and compares bytes against esc(). @After calls
 * TestKit.endPrinter and shuts the mock server down.
 */
package com.velvefen.shopmanager.btprint

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.velvefen.shopmanager.AppStart
import com.velvefen.shopmanager.TestKit
import com.velvefen.shopmanager.activities.BaseWebActivity
import com.velvefen.shopmanager.app.MyApplication
import com.velvefen.shopmanager.constance.GlobalVariables
import com.velvefen.shopmanager.services.PrintAndNotifyService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    /** The printer socket's output: keeps what is written; the write after [left] good ones fails. */
    class Out(var left: Int = 99) : PipedOutputStream() {
        val b = ByteArrayOutputStream()
        /**
         * Post-decrement: with left = 1 the first array write is kept and every later one throws,
         * because left keeps falling below zero. Only this three-argument write is counted.
         */
        override fun write(x: ByteArray, o: Int, n: Int) = if (left-- > 0) b.write(x, o, n) else throw IOException()
    }

    val app = MyApplication.instance
    val out = Out()
    val mac = "00:11:22:33:44:55"
    val server = TestKit.server()

    /**
     * Grants the Bluetooth permissions, enables the default adapter and gives the socket for mac
     * the Out stream, so what the printer code sends lands in out.b.
     */
    fun socket() {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        val a = BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
        shadowOf(a.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(out)
    }

    /** Launches the app, lets the page start the service and, with [printer] stored, waits until it is connected. */
    fun start(printer: Boolean = true): BaseWebActivity {
        socket()
        // commit() writes synchronously, so the address is stored before the app launches and the
        // service can read it.
        if (printer) app.getSharedPreferences("lingdiansettingfile", 0).edit().putString("lingdianbtprinteraddress", mac).commit()
        val act = AppStart.launch().get()
        TestKit.bridge(act).requestPermission()
        // Builds the service from the intent the app has just started, and runs only create() on
        // it.
        Robolectric.buildService(PrintAndNotifyService::class.java, shadowOf(app).nextStartedService).create()
        // Without a stored printer there is no connection to wait for; the no-printer test checks
        // the dialog instead.
        if (printer) TestKit.waitFor { BlueToothPrintManagerThread.isConnected() }
        return act
    }

    /** ESC/POS as parseText frames it: init and Chinese mode, [x] (ints as bytes, strings in GBK), three line ends. */
    fun esc(vararg x: Any) = ByteArrayOutputStream().apply {
        (listOf(27, 64, 28, 38) + x + listOf(13, 10, 13, 10, 13, 10)).forEach { if (it is String) write(it.toByteArray(charset("GBK"))) else write(it as Int) }
    }.toByteArray()

    /**
     * Lazy, so only parser tests open this second connection; it calls socket() itself because
     * these tests never run start().
     */
    val pc by lazy { socket(); BTPrinterCommunication().apply { connect(mac) } }
    /**
     * Clears out.b first, so the returned array holds only this call's bytes.
     */
    fun parse(s: String): ByteArray = out.b.run { reset(); pc.parseText(s, 0, "1", 1); toByteArray() }

    @After
    fun end() {
        TestKit.endPrinter()
        server.shutdown()
    }

    @Test
    fun pagePrintsOnTheConnectedPrinterAndHearsBack() {
        val act = start()
        TestKit.bridge(act).printText("<middle><dh>店</dh><br/>", "7")
        // Waits for any reply script, then checks that it is exactly the success callback for
        // print id 7.
        TestKit.waitFor { TestKit.lastJs(act)!!.startsWith("javascript:") }
        assertEquals("javascript:appback.getPrintInfo('7','true')", TestKit.lastJs(act))
        // The expected bytes are ESC a 1 (centre), GS ! 1 (double height), the character, GS ! 0
        // (size reset) and CR LF from <br/>, all inside esc's framing.
        assertArrayEquals(esc(27, 97, 1, 29, 33, 1, "店", 29, 33, 0, 13, 10), out.b.toByteArray())
        TestKit.bridge(act).printText("<tr><td5>x</td></tr>", "8") // a cell too narrow for one character
        // A print that cannot be laid out is reported with 'false' for its id.
        TestKit.waitFor { TestKit.lastJs(act) == "javascript:appback.getPrintInfo('8','false')" }
        // Ending the thread must drop the connection, and waitFor blocks until it does.
        BlueToothPrintManagerThread.quitThread()
        TestKit.waitFor { !BlueToothPrintManagerThread.isConnected() }
    }

    @Test
    fun withoutPrinterThePrintIsLoggedAndTheDialogLeadsToThePrinterScreen() {
        val act = start(false)
        TestKit.bridge(act).printText("<dh>x", "8")
        TestKit.idle()
        // The log line is tab-separated: the status, then the print id, a newline and the raw
        // text.
        assertTrue(File(app.filesDir, "log.txt").readText().contains("isNotConnected\t8\n<dh>x"))
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(LingDianPrintConstant.cNotConnectBTPrinter, shadowOf(d).message)
        // The dialog's positive button is what opens the printer manager screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestKit.idle()
        assertEquals(BTPrinterManagerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun autoPrintPollsPrintsEachOrderAndReportsIt() {
        // Two poll replies are served in order. The code 500 reply carries an order X that is
        // never reported, and the code 1000 reply carries A, B and C.
        val polls = ConcurrentLinkedQueue(listOf("""{"code":500,"data":[["X","<dh>x","1"]]}""",
            """{"code":1000,"data":[["A","<dh>a","1"],["B","<dh>b","1"],["C","<dh>c","1"]]}"""))
        // Only poll paths consume the queue; printerBack calls, and polls after the queue is
        // empty, get {}.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody((if (request.path!!.contains("ergodicPrintNew")) polls.poll() else null) ?: "{}")
        }
        // The first write succeeds and the rest fail, so A is reported with state 2 and B and C
        // with state 3.
        out.left = 1
        val act = start()
        // Turns auto print on with token tk, which every poll must send as Authorization.
        TestKit.bridge(act).setBlueToothPrint("1", "tk")
        // Advancing the clock 5 s triggers a poll. Once the first poll is taken, a second advance
        // brings the code 1000 poll. Five requests means 2 polls plus 3 reports.
        TestKit.idle(5000)
        TestKit.waitFor { polls.size == 1 }
        TestKit.idle(5000)
        TestKit.waitFor { server.requestCount == 5 }
        val (polled, backs) = List(5) { server.takeRequest() }.partition { it.path!!.contains("ergodicPrintNew") }
        polled.forEach {
            assertEquals("tk", it.getHeader("Authorization"))
            assertEquals(GlobalVariables.INSTANCE.uniqueID, it.requestUrl!!.queryParameter("device_token"))
        }
        // Reports are sorted before comparing, so the order in which they reach the server does
        // not matter.
        assertEquals(listOf("A&state=2", "B&state=3", "C&state=3").map { "/index/orderPrint/printerBack order_id=$it" },
            backs.map { it.path + " " + it.body.readUtf8() }.sorted())
    }

    @Test
    fun qrAndBarcodeBlocksPrintAsRasterImages() {
        val act = start()
        TestKit.bridge(act).printText("<barcode>NO123</barcode><barcode>456</barcode>", "9")
        TestKit.bridge(act).printText("<qr>https://s.example/q?o=1</qr>", "10")
        TestKit.waitFor { TestKit.lastJs(act) == "javascript:appback.getPrintInfo('10','true')" }
        val a = out.b.toByteArray()
        val found = mutableListOf<String>()
        var i = 0
        // Searches for GS v 0 with mode 0; stopping 8 bytes short keeps the 8-byte header inside
        // the array.
        while (i < a.size - 8) {
            if (!a.copyOfRange(i, i + 4).contentEquals(byteArrayOf(0x1D, 0x76, 0x30, 0))) { i++; continue }
            val u = { k: Int -> a[i + k].toInt() and 255 }
            // Width in bytes and height in rows are little-endian. For example, bytes 48, 0 and
            // 100, 0 give 48 bytes, which is 384 dots, by 100 rows.
            val rb = u(4) + u(5) * 256
            val h = u(6) + u(7) * 256
            val w = rb * 8
            // Pixel p is in row p / w, at byte p % w / 8 of that row, bit 7 - p % 8, most
            // significant bit first. A set bit becomes opaque black and a clear one white.
            val px = IntArray(w * h) { p -> if (a[i + 8 + p / w * rb + p % w / 8].toInt() shr (7 - p % 8) and 1 == 1) -0x1000000 else -1 }
            found += MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, px)))).text
            // Skips the header and the image data; for a 48 × 100 image the next search starts
            // 4808 bytes on.
            i += 8 + rb * h
        }
        // Both barcodes from the first print and the QR from the second, in output order.
        assertEquals(listOf("NO123", "456", "https://s.example/q?o=1"), found)
    }

    @Test
    fun tagsWriteTheirCodesAndAReceiptOfDividersStillFits() {
        // Each size tag (GS ! 1, 16, 17) is followed by GS ! 0, while alignment tags (ESC a 0, 2,
        // 1) are not undone. Bold is ESC E 1 then ESC E 0, and <joint> centres its text between
        // ten asterisks on each side. The eight dividers come out as 256 dashes after a single ESC
        // a 0, with no line ends between them.
        assertArrayEquals(esc(29, 33, 1, "1", 29, 33, 0, 29, 33, 16, "2", 29, 33, 0, 29, 33, 17, "3", 29, 33, 0, 27, 97, 0, "4",
            27, 97, 2, "5", 27, 97, 1, "6", 27, 69, 1, "7", 27, 69, 0, 13, 10, 27, 97, 1, "**********", "8", "**********", 13, 10,
            27, 97, 0, "-".repeat(32 * 8)),
            parse("<dh>1</dh><dw>2</dw><dwh>3</dwh><left>4</left><right>5</right><middle>6</middle><bold>7</bold><br/><joint>8</joint>" +
                "<dividing/>".repeat(8)))
    }

    @Test
    fun rowPlacesLaterCellsAfterTheFirstAndWrapsTheFirstAroundThem() {
        // The first cell's 20 characters are split into pieces of 8. The first piece prints alone.
        // The second shares a line with the later cells at absolute positions ESC $ 228 + 0 × 256
        // = 228 and 56 + 1 × 256 = 312 dots. The rest goes on its own line.
        assertArrayEquals(esc(27, 97, 0, "ABCDEFGH", 13, 10, "IJKLMNOP", 27, 36, 228, 0, "x", 27, 36, 56, 1, "12.5", 13, 10, "QRST", 13, 10),
            parse("<tr><td50>ABCDEFGHIJKLMNOPQRST</td><td25>x</td><td25>12.5</td></tr>"))
    }

    @Test
    fun textWithoutTagsPrintsNothingUnknownTagsNothingAndTextAfterTheLastTagIsDropped() {
        // With no tags at all, not even the init bytes are written.
        assertArrayEquals(ByteArray(0), parse("plain"))
        // An unknown tag writes no codes, but its text still prints; text after the last closing
        // tag is lost.
        assertArrayEquals(esc("a", 29, 33, 1, "b", 29, 33, 0), parse("<foo>a<dh>b</dh>tail"))
    }
}
