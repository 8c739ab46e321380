// Stand-in for Sunmi's printerx SDK (com.sunmi:printerx): the styles of a line, a text, a bitmap
// and a QR code. See PrinterSdk.kt and README.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.ErrorLevel

class BaseStyle private constructor() {
  var align = Align.LEFT
    private set

  fun setAlign(align: Align) = apply { this.align = align }

  companion object {
    @JvmStatic fun getStyle() = BaseStyle()
  }
}

class TextStyle private constructor() {
  var align = Align.LEFT
    private set
  var textSize = 24
    private set
  var isBold = false
    private set
  var isUnderline = false
    private set

  fun setAlign(align: Align) = apply { this.align = align }

  fun setTextSize(textSize: Int) = apply { this.textSize = textSize }

  fun enableBold(bold: Boolean) = apply { isBold = bold }

  fun enableUnderline(underline: Boolean) = apply { isUnderline = underline }

  companion object {
    @JvmStatic fun getStyle() = TextStyle()
  }
}

class BitmapStyle private constructor() {
  var width = 0
    private set

  fun setWidth(width: Int) = apply { this.width = width }

  companion object {
    @JvmStatic fun getStyle() = BitmapStyle()
  }
}

class QrStyle private constructor() {
  var dot = 4
    private set
  var errorLevel = ErrorLevel.L
    private set

  fun setDot(dot: Int) = apply { this.dot = dot }

  fun setErrorLevel(errorLevel: ErrorLevel) = apply { this.errorLevel = errorLevel }

  companion object {
    @JvmStatic fun getStyle() = QrStyle()
  }
}
