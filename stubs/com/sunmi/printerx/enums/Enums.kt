// Stand-in for Sunmi's printerx SDK (com.sunmi:printerx): the enums that the printer takes and
// reports. See PrinterSdk.kt and README.
package com.sunmi.printerx.enums

enum class Align { LEFT, CENTER, RIGHT }

enum class Command { WAKE, CLEAR }

enum class DividingLine { EMPTY }

enum class ErrorLevel { L, M, Q, H }

enum class PrinterInfo { NAME, PAPER }

enum class BuzzMode { SINGLE_BEEP }

enum class Status { READY, OUT_OF_PAPER, OFFLINE }
