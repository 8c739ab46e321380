// Stand-in for Sunmi's printerx SDK (com.sunmi:printerx): the callback a print job reports to.
// See PrinterSdk.kt and README.
package com.sunmi.printerx.api

abstract class PrintResult {
  abstract fun onResult(resultCode: Int, message: String?)
}
