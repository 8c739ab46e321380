/*
 * Stand-in for Sunmi's printerx SDK (com.sunmi:printerx), the client of the printer service on a
 * Sunmi terminal; neither the SDK nor the device can be had here, see README. It is one printer,
 * found at once, that does the device's work plainly: what is printed goes on a paper roll that a
 * run reads, laid out to the paper's columns; in transaction mode lines wait for printTrans; and it
 * records ESC bytes, drawer openings, beeps and what the customer display shows. Its name, paper
 * and status are the printer's own settings.
 */
package com.sunmi.printerx

import android.content.Context
import android.graphics.Bitmap
import com.sunmi.printerx.api.PrintResult
import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.BuzzMode
import com.sunmi.printerx.enums.Command
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.enums.PrinterInfo
import com.sunmi.printerx.enums.Status
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.BitmapStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle
import java.io.ByteArrayOutputStream

class PrinterSdk private constructor() {
  /** The one printer; destroy() drops it, and the next getPrinter finds a fresh one. */
  var printer: Printer? = null
    private set

  fun getPrinter(context: Context, listen: PrinterListen) {
    val found = printer ?: Printer().also { printer = it }
    listen.onDefPrinter(found)
    listen.onPrinters(mutableListOf(found))
  }

  fun destroy() {
    printer = null
  }

  interface PrinterListen {
    fun onDefPrinter(p: Printer?)

    fun onPrinters(p: MutableList<Printer>?)
  }

  /** One line on the paper roll, its text laid out to the paper's columns. */
  data class PaperLine(val text: String, val textSize: Int = 24, val bold: Boolean = false, val underline: Boolean = false)

  class Printer {
    var name = "Sunmi stand-in printer"
    var paper = "80mm"
    var status = Status.READY
    val roll = mutableListOf<PaperLine>()
    val escBytes = ByteArrayOutputStream()
    var drawerOpenings = 0
      private set
    val beeps = mutableListOf<BuzzMode>()
    /** What the customer display shows; it shows nothing new while asleep. */
    var display = ""
      private set
    private var displayAwake = false
    private var lineAlign = Align.LEFT
    private var transaction: MutableList<PaperLine>? = null

    fun queryApi() = QueryApi()

    fun lineApi() = LineApi()

    fun commandApi() = CommandApi()

    fun cashDrawerApi() = CashDrawerApi()

    fun buzzerApi() = BuzzerApi()

    fun lcdApi() = LcdApi()

    /** Characters in a line at [textSize]: 48 on 80 mm paper and 32 on 58 mm at size 24. */
    private fun columns(textSize: Int) = (if (paper.contains("80")) 48 else 32) * 24 / textSize

    /** [text] placed in [width] columns by [align], padded to the full width. */
    private fun cell(text: String, width: Int, align: Align): String {
      val space = (width - text.length).coerceAtLeast(0)
      val left = when (align) {
        Align.LEFT -> 0
        Align.CENTER -> space / 2
        Align.RIGHT -> space
      }
      return " ".repeat(left) + text + " ".repeat(space - left)
    }

    private fun feed(text: String, textSize: Int = 24, bold: Boolean = false, underline: Boolean = false) {
      (transaction ?: roll).add(PaperLine(text.trimEnd(), textSize, bold, underline))
    }

    inner class QueryApi {
      fun getInfo(info: PrinterInfo): String? = when (info) {
        PrinterInfo.NAME -> name
        PrinterInfo.PAPER -> paper
      }

      fun getStatus() = status
    }

    inner class LineApi {
      fun initLine(style: BaseStyle) {
        lineAlign = style.align
      }

      fun printText(text: String, style: TextStyle) {
        val width = columns(style.textSize)
        for (line in text.removeSuffix("\n").split('\n')) {
          for (part in line.chunked(width).ifEmpty { listOf("") }) {
            feed(cell(part, width, lineAlign), style.textSize, style.isBold, style.isUnderline)
          }
        }
      }

      fun printBitmap(bitmap: Bitmap, style: BitmapStyle) {
        feed(cell("[bitmap ${bitmap.width}x${bitmap.height} width=${style.width}]", columns(24), lineAlign))
      }

      fun printQrCode(data: String, style: QrStyle) {
        feed(cell("[qr dot=${style.dot} level=${style.errorLevel} $data]", columns(24), lineAlign))
      }

      /** One row whose columns share the line by [weights]. */
      fun printTexts(texts: Array<String>, weights: IntArray, styles: Array<TextStyle>) {
        val textSize = styles.maxOf { it.textSize }
        val total = columns(textSize)
        val weightSum = weights.sum()
        val row = texts.indices.joinToString("") {
          val width = total * weights[it] / weightSum
          cell(texts[it].take(width), width, styles[it].align)
        }
        feed(row, textSize)
      }

      /** An empty dividing line feeds blank paper, one line for each 24 dots of [height]. */
      fun printDividingLine(style: DividingLine, height: Int) {
        repeat(height / 24) { feed("") }
      }

      fun autoOut() = feed(CUT)

      /** On: lines wait until printTrans. Off: lines go straight to paper. */
      fun enableTransMode(enable: Boolean) {
        transaction = if (enable) mutableListOf() else null
      }

      fun printTrans(result: PrintResult) {
        val queued = transaction.orEmpty()
        roll.addAll(queued)
        result.onResult(0, "${queued.size} lines printed")
        transaction?.clear()
      }
    }

    inner class CommandApi {
      fun sendEscCommand(bytes: ByteArray) = escBytes.write(bytes)
    }

    inner class CashDrawerApi {
      fun open(result: PrintResult?) {
        drawerOpenings++
        result?.onResult(0, null)
      }
    }

    inner class BuzzerApi {
      fun triggerBuzzer(mode: BuzzMode) {
        beeps += mode
      }
    }

    inner class LcdApi {
      fun config(command: Command) {
        when (command) {
          Command.WAKE -> displayAwake = true
          Command.CLEAR -> display = ""
        }
      }

      fun showDigital(text: String) {
        if (displayAwake) display = text
      }
    }
  }

  companion object {
    /** What a paper cut leaves on the roll. */
    const val CUT = "-- cut --"
    private val instance = PrinterSdk()

    @JvmStatic fun getInstance() = instance
  }
}
