/*
 * Exposes a Sunmi device's printer, cash drawer, buzzer and customer LCD to JavaScript as an Expo
 * module named SunmiHardware. Binding to a printer through PrinterSdk starts on module create, on
 * a return to the foreground while unbound, or on an early isAvailable call, and the listener
 * callbacks store the chosen printer in the shared printer field. Most hardware functions read
 * that field through requirePrinter, so calls made before a callback has fired either reject or
 * resolve to a fallback value. A module-wide font size set by setFontSize feeds printText and
 * printTable. Output between beginTransaction and commitTransaction is buffered and sent as one
 * job whose result settles the commit promise.
 */
package com.galmevik.nativepos.sunmi

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.api.PrintResult
import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.BuzzMode
import com.sunmi.printerx.enums.Command
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.enums.ErrorLevel
import com.sunmi.printerx.enums.PrinterInfo
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.BitmapStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONArray
import org.json.JSONObject

class SunmiHardwareModule : Module() {
  companion object {
    private const val TAG = "SunmiHardware"
  }

  /**
   * Guards initPrinter against binding twice; it stays false when reactContext is null, so a later
   * call can retry, and only the foreground handler resets it.
   */
  private var bindAttempted: Boolean = false
  /**
   * Last binding failure text, reported by getBindingInfo and cleared whenever a printer is
   * stored.
   */
  private var bindError: String? = null

  // PrinterSdk printer (com.sunmi:printerx)
  private var printer: PrinterSdk.Printer? = null
  /**
   * Used by printText when no textSize option is given and by every printTable column.
   */
  private var currentFontSize: Int = 24

  /**
   * Does nothing if a printer is held or an attempt was already made; the printer is stored only
   * from the listener callbacks, so it may still be null when this returns.
   */
  private fun initPrinter() {
    if (printer != null || bindAttempted) return
    val ctx: Context? = appContext.reactContext
    if (ctx == null) {
      bindError = "reactContext is null"
      Log.w(TAG, "reactContext is null — cannot init yet")
      return
    }
    // Set before the call so that a thrown exception still counts as an attempt; a failed bind is
    // then not retried until the app re-enters the foreground.
    bindAttempted = true
    bindError = null
    try {
      PrinterSdk.getInstance().getPrinter(ctx, object : PrinterSdk.PrinterListen {
        // Replaces any printer onPrinters picked, and stores p even when it is null.
        override fun onDefPrinter(p: PrinterSdk.Printer?) {
          printer = p
          bindError = null
          Log.i(TAG, "Printer connected via PrinterSdk: ${p?.queryApi()?.getInfo(PrinterInfo.NAME)}")
        }
        override fun onPrinters(p: MutableList<PrinterSdk.Printer>?) {
          // Called with list of available printers — pick first if none selected yet
          if (printer == null && !p.isNullOrEmpty()) {
            // Only fills an empty slot, so a printer already set by onDefPrinter is kept.
            printer = p[0]
            bindError = null
            Log.i(TAG, "Printer selected from list: ${printer?.queryApi()?.getInfo(PrinterInfo.NAME)}")
          }
        }
      })
    } catch (e: Exception) {
      bindError = e.message ?: e.toString()
      Log.e(TAG, "Failed to init PrinterSdk", e)
    }
  }

  /**
   * Callers catch this and, depending on the function, reject or resolve with a fallback.
   */
  private fun requirePrinter(): PrinterSdk.Printer {
    val p = printer
    if (p == null) {
      throw IllegalStateException("Sunmi printer not connected")
    }
    return p
  }

  /**
   * Any other value, null included, gives LEFT; for example "justify" prints left-aligned.
   */
  private fun mapAlign(align: String?): Align = when (align) {
    "center" -> Align.CENTER
    "right" -> Align.RIGHT
    else -> Align.LEFT
  }

  /**
   * Numeric codes used by printTable: 0 or any unknown code such as 5 gives LEFT.
   */
  private fun mapAlignInt(align: Int): Align = when (align) {
    1 -> Align.CENTER
    2 -> Align.RIGHT
    else -> Align.LEFT
  }

  /**
   * Codes 1 to 3 pick M, Q and H; 0 and any other number fall back to L.
   */
  private fun mapErrorLevel(level: Int): ErrorLevel = when (level) {
    1 -> ErrorLevel.M
    2 -> ErrorLevel.Q
    3 -> ErrorLevel.H
    else -> ErrorLevel.L
  }

  override fun definition() = ModuleDefinition {
    Name("SunmiHardware")

    OnCreate {
      // Do not throw; keep app running even if hardware service unavailable
      initPrinter()
    }

    // Rebind when the app returns to foreground if not connected yet
    OnActivityEntersForeground {
      // Clearing the flag lets initPrinter try again, but only while no printer is bound.
      if (printer == null) {
        bindAttempted = false
        initPrinter()
      }
    }

    // bindAttempted is left as is, so after destroy isAvailable will not rebind; only the
    // foreground handler does.
    OnDestroy {
      try {
        PrinterSdk.getInstance().destroy()
      } catch (e: Exception) {
        Log.w(TAG, "Error destroying PrinterSdk", e)
      }
      printer = null
    }

    Function("isAvailable") {
      // Ensure we attempt init if app code checks availability early
      if (printer == null && !bindAttempted) {
        initPrinter()
      }
      // Can be false right after the first init even if binding succeeds moments later.
      printer != null
    }

    // Returns binding diagnostics so apps can decide whether to print
    // Keys: serviceConnected, bindAttempted, bindError, packageUsed
    Function("getBindingInfo") {
      // org.json removes a key whose value is put as null, so bindError and packageUsed are absent
      // from the string rather than null when unset.
      val map = JSONObject()
      map.put("serviceConnected", printer != null)
      map.put("bindAttempted", bindAttempted)
      map.put("bindError", bindError)
      map.put("packageUsed", if (printer != null) "com.sunmi:printerx" else null)
      map.toString()
    }

    AsyncFunction("getPrinterStatus") { promise: Promise ->
      try {
        val p = requirePrinter()
        // Resolves the status enum's name in lower case; any failure, including no printer,
        // resolves "error" instead of rejecting.
        val status = p.queryApi().getStatus().name.lowercase()
        promise.resolve(status)
      } catch (e: Exception) {
        Log.e(TAG, "getPrinterStatus failed", e)
        promise.resolve("error")
      }
    }

    // Get model using PrinterSdk info
    AsyncFunction("getModel") { promise: Promise ->
      try {
        val p = requirePrinter()
        val name = try {
          p.queryApi().getInfo(PrinterInfo.NAME) ?: "SunmiPrinter"
        } catch (_: Exception) {
          "SunmiPrinter"
        }
        promise.resolve(name)
      } catch (_: Exception) {
        promise.resolve("SunmiPrinter")
      }
    }

    AsyncFunction("getPaperWidth") { promise: Promise ->
      try {
        val p = requirePrinter()
        val paperStr = try {
          p.queryApi().getInfo(PrinterInfo.PAPER) ?: ""
        } catch (_: Exception) {
          ""
        }
        // "80" is tested first; a paper string with neither "80" nor "58", an empty one or no
        // printer all give 58.
        val width = when {
          paperStr.contains("80") -> 80
          paperStr.contains("58") -> 58
          else -> 58
        }
        promise.resolve(width)
      } catch (_: Exception) {
        promise.resolve(58)
      }
    }

    AsyncFunction("printText") { text: String, options: Map<String, Any?>, promise: Promise ->
      try {
        val p = requirePrinter()
        val bold = (options["bold"] as? Boolean) ?: false
        val underline = (options["underline"] as? Boolean) ?: false
        val align = (options["align"] as? String) ?: "left"
        // An explicit textSize wins; otherwise the module font size, 24 by default, is used.
        val textSize = ((options["textSize"] as? Number)?.toInt()) ?: currentFontSize
        val line = p.lineApi()
        line.initLine(BaseStyle.getStyle().setAlign(mapAlign(align)))
        val style = TextStyle.getStyle()
          .setTextSize(textSize)
          .enableBold(bold)
          .enableUnderline(underline)
        // The added newline ends the line, so each call prints on its own line with its own
        // alignment.
        line.printText("$text\n", style)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PRINT_ERROR", e.message, e)
      }
    }

    AsyncFunction("printImage") { base64: String, width: Int, promise: Promise ->
      try {
        val p = requirePrinter()
        // Invalid Base64 throws here and rejects; data that decodes but is not an image yields a
        // null bitmap, nothing is printed and the promise still resolves.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        bitmap?.let {
          p.lineApi().printBitmap(it, BitmapStyle.getStyle().setWidth(width))
          it.recycle()
        }
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PRINT_ERROR", e.message, e)
      }
    }

    AsyncFunction("printQR") { data: String, dot: Int, level: Int, promise: Promise ->
      try {
        val p = requirePrinter()
        val line = p.lineApi()
        // Centers the QR code, then resets to left so later lines are not centered.
        line.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
        line.printQrCode(data, QrStyle.getStyle().setDot(dot).setErrorLevel(mapErrorLevel(level)))
        // Reset alignment to left
        line.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PRINT_ERROR", e.message, e)
      }
    }

    AsyncFunction("printTable") { textsJson: String, widthsJson: String, aligns: String, promise: Promise ->
      try {
        val p = requirePrinter()
        val colTexts = JSONArray(textsJson)
        val colWidths = JSONArray(widthsJson)
        val colAligns = JSONArray(aligns)
        // The three arrays are matched by index per column, e.g. texts ["Item","Qty"], weights
        // [3,1], aligns [0,2] prints a wide left column and a narrow right one.
        val texts = Array(colTexts.length()) { colTexts.getString(it) }
        val weights = IntArray(colWidths.length()) { colWidths.getInt(it) }
        val styles = Array(colAligns.length()) {
          TextStyle.getStyle().setAlign(mapAlignInt(colAligns.getInt(it))).setTextSize(currentFontSize)
        }
        p.lineApi().printTexts(texts, weights, styles)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PRINT_ERROR", e.message, e)
      }
    }

    AsyncFunction("lineWrap") { lines: Int, promise: Promise ->
      try {
        val p = requirePrinter()
        // The blank divider height is lines times 24, so 3 lines gives 72.
        p.lineApi().printDividingLine(DividingLine.EMPTY, lines * 24)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PRINT_ERROR", e.message, e)
      }
    }

    AsyncFunction("sendEscCommand") { commands: List<Int>, promise: Promise ->
      try {
        val p = requirePrinter()
        // Each Int keeps only its low 8 bits: 255 becomes byte 0xFF and 256 becomes 0.
        p.commandApi().sendEscCommand(ByteArray(commands.size) { commands[it].toByte() })
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PRINT_ERROR", e.message, e)
      }
    }

    AsyncFunction("cutPaper") { promise: Promise ->
      try {
        val p = requirePrinter()
        // Any failure here, including no printer, is swallowed and the promise resolves.
        p.lineApi().autoOut()
        promise.resolve(null)
      } catch (_: Exception) {
        promise.resolve(null)
      }
    }

    AsyncFunction("setFontSize") { size: Int, promise: Promise ->
      try {
        // Only affects later printText calls without textSize and later printTable calls; earlier
        // output is unchanged.
        currentFontSize = size
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PRINT_ERROR", e.message, e)
      }
    }

    AsyncFunction("beginTransaction") { promise: Promise ->
      try {
        val p = requirePrinter()
        // From here lineApi output is held until commitTransaction sends it.
        p.lineApi().enableTransMode(true)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PRINT_ERROR", e.message, e)
      }
    }

    AsyncFunction("commitTransaction") { promise: Promise ->
      try {
        val p = requirePrinter()
        val line = p.lineApi()
        // The promise settles with the printer's result: 0 is printed, any other code a failure.
        line.printTrans(object : PrintResult() {
          override fun onResult(resultCode: Int, message: String?) {
            if (resultCode == 0) promise.resolve(null) else promise.reject("PRINT_ERROR", message, null)
          }
        })
        // Transaction mode is switched off as soon as printTrans returns, without waiting for
        // onResult.
        line.enableTransMode(false)
      } catch (e: Exception) {
        promise.reject("PRINT_ERROR", e.message, e)
      }
    }

    AsyncFunction("openCashDrawer") { promise: Promise ->
      try {
        val p = requirePrinter()
        // No callback is passed, so the promise resolves once open returns rather than on a drawer
        // result.
        p.cashDrawerApi().open(null)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("DRAWER_ERROR", e.message, e)
      }
    }

    // Sound management — buzzer control
    AsyncFunction("playBeep") { promise: Promise ->
      val p = printer
      // playBeep never rejects: a missing printer and a buzzer error both resolve null.
      if (p == null) {
        promise.resolve(null)
      } else {
        try {
          p.buzzerApi().triggerBuzzer(BuzzMode.SINGLE_BEEP)
          promise.resolve(null)
        } catch (_: Exception) {
          promise.resolve(null)
        }
      }
    }

    // LCD customer display — show digital text
    AsyncFunction("lcdShowDigital") { text: String, promise: Promise ->
      try {
        val p = requirePrinter()
        val lcd = p.lcdApi()
        // The display is woken before text is shown on it.
        lcd.config(Command.WAKE)
        lcd.showDigital(text)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("LCD_ERROR", e.message, e)
      }
    }

    // LCD — clear screen
    AsyncFunction("lcdClear") { promise: Promise ->
      try {
        val p = requirePrinter()
        p.lcdApi().config(Command.CLEAR)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("LCD_ERROR", e.message, e)
      }
    }
  }
}
