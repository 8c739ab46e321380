package com.galmevik.nativepos.sunmi

import com.galmevik.ModuleHost
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.PrinterSdk.PaperLine
import com.sunmi.printerx.enums.BuzzMode
import com.sunmi.printerx.enums.Status
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SunmiHardwareModuleTest {
  private val host = ModuleHost(SunmiHardwareModule())
  /**
   * The non-null assertion holds only while the SDK holds a printer, which destroy drops.
   */
  private val printer get() = PrinterSdk.getInstance().printer!!

  private fun call(function: String, vararg args: Any?) = host.callAsync("SunmiHardware", function, *args)

  private fun paper() = printer.roll.map { it.text }

  @After fun destroy() = host.appContext.destroy()

  @Test
  fun bindsThePrinterWhenCreatedAndReportsTheBinding() {
    assertEquals(true, host.call("SunmiHardware", "isAvailable"))
    val info = JSONObject(host.call("SunmiHardware", "getBindingInfo") as String)
    assertEquals(true, info.getBoolean("serviceConnected"))
    assertEquals("com.sunmi:printerx", info.getString("packageUsed"))
    assertFalse(info.has("bindError"))
  }

  @Test
  fun reportsThePrintersStatusModelAndPaperWidth() {
    assertEquals("ready", call("getPrinterStatus").value)
    assertEquals(printer.name, call("getModel").value)
    assertEquals(80, call("getPaperWidth").value)

    printer.status = Status.OUT_OF_PAPER
    printer.paper = "58mm"
    assertEquals("out_of_paper", call("getPrinterStatus").value)
    assertEquals(58, call("getPaperWidth").value)
  }

  @Test
  fun printsTextWithItsOptionsOrTheFontSizeLastSet() {
    call("printText", "Total", mapOf("bold" to true, "underline" to true, "align" to "right", "textSize" to 48))
    call("setFontSize", 32)
    call("printText", "Thanks", mapOf("align" to "center"))

    // At size 48 a line has 48 * 24 / 48 = 24 columns, so right-aligned "Total" gets 24 - 5 = 19
    // spaces; at size 32 it has 36 columns, so centred "Thanks" gets (36 - 6) / 2 = 15, with the
    // trailing spaces trimmed.
    assertEquals(
        listOf(PaperLine(" ".repeat(19) + "Total", 48, bold = true, underline = true), PaperLine(" ".repeat(15) + "Thanks", 32)),
        printer.roll,
    )
  }

  @Test
  fun printsAnImageAtTheWidthAsked() {
    val png = RuntimeEnvironment.getApplication().assets.open("wallpapers/wallpaper-1920x1080.png").use { it.readBytes() }

    call("printImage", android.util.Base64.encodeToString(png, android.util.Base64.DEFAULT), 384)

    assertEquals(listOf("[bitmap 1920x1080 width=384]"), paper())
  }

  @Test
  fun printsAQrCodeCentredThenGoesBackToTheLeft() {
    call("printQR", "receipt:1042", 6, 3)
    call("printText", "after", emptyMap<String, Any?>())

    // The 31-character QR line is centred in 48 columns, (48 - 31) / 2 = 8 spaces, and level 3
    // shows as H; "after" starts at column 0, so the alignment went back to left.
    assertEquals(listOf(" ".repeat(8) + "[qr dot=6 level=H receipt:1042]", "after"), paper())
  }

  @Test
  fun printsATableRowByItsWeightsAndAlignments() {
    call("printTable", """["Item","Qty","Sum"]""", "[2,1,1]", "[0,1,2]")

    // Weights 2, 1, 1 split 48 columns into 24, 12 and 12; align 1 centres "Qty" with 4 spaces
    // before and 5 after, and align 2 puts 9 spaces before "Sum".
    assertEquals(listOf("Item".padEnd(24) + "    Qty     " + "         Sum"), paper())
    // The raw string holds the unterminated JSON text ["Item", so parsing fails and the promise
    // rejects.
    assertEquals("PRINT_ERROR", call("printTable", """["Item"""", "[1]", "[0]").code)
  }

  @Test
  fun feedsBlankLinesThenCutsThePaper() {
    call("lineWrap", 3)
    call("cutPaper")

    assertEquals(listOf("", "", "", PrinterSdk.CUT), paper())
  }

  @Test
  fun sendsEscCommandsAsBytes() {
    call("sendEscCommand", listOf(27, 64, 255))

    // 255 does not fit a signed byte and is written as -1.
    assertArrayEquals(byteArrayOf(27, 64, -1), printer.escBytes.toByteArray())
  }

  @Test
  fun holdsATransactionsLinesUntilItIsCommitted() {
    call("beginTransaction")
    call("printText", "A", emptyMap<String, Any?>())
    assertEquals(emptyList<String>(), paper())

    call("commitTransaction")
    call("printText", "B", emptyMap<String, Any?>())
    assertEquals(listOf("A", "B"), paper())
  }

  @Test
  fun opensTheCashDrawerAndBeeps() {
    call("openCashDrawer")
    call("playBeep")

    assertEquals(1, printer.drawerOpenings)
    assertEquals(listOf(BuzzMode.SINGLE_BEEP), printer.beeps)
  }

  @Test
  fun showsTextOnTheCustomerDisplayAndClearsIt() {
    call("lcdShowDigital", "12.50")
    assertEquals("12.50", printer.display)

    call("lcdClear")
    assertEquals("", printer.display)
  }

  @Test
  fun onceDestroyedAPrintRejectsAndTheStatusIsErrorUntilTheAppComesBack() {
    host.appContext.destroy()

    assertEquals("PRINT_ERROR", call("printText", "x", emptyMap<String, Any?>()).code)
    assertEquals("error", call("getPrinterStatus").value)

    host.appContext.onActivityEntersForeground()
    assertEquals(true, host.call("SunmiHardware", "isAvailable"))
  }
}
