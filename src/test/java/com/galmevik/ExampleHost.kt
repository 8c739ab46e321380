package com.galmevik

import com.galmevik.nativepos.addimat.AddimatLockModule
import com.galmevik.nativepos.sunmi.SunmiHardwareModule
import com.galmevik.nativepos.wallpaper.WallpaperModule
import com.galmevik.selfupdater.SelfUpdaterModule
import com.sunmi.printerx.PrinterSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The example host, started by the README's command and skipped by the normal test run: it does the
 * JavaScript side's part for the four modules in one AppContext and prints each result and event.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemWallpaper::class])
class ExampleHost {
  private fun settled(promise: RecordedPromise) = promise.code?.let { "rejected $it" } ?: "resolved ${promise.value}"

  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    // A device knows who installed the app; Robolectric's package manager is told, as the system would be.
    shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, "com.android.packageinstaller", "com.android.packageinstaller")
    val host = ModuleHost(AddimatLockModule(), SunmiHardwareModule(), WallpaperModule(), SelfUpdaterModule())
    host.appContext.eventListener = { module, event, body -> println("event $module.$event $body") }

    println("AddimatLock.getDiagnostics() -> ${host.call("AddimatLock", "getDiagnostics")}")
    host.call("AddimatLock", "start")
    val options = mapOf("align" to "center", "bold" to true)
    println("SunmiHardware.printText(\"Galmevik POS\") -> ${settled(host.callAsync("SunmiHardware", "printText", "Galmevik POS", options))}")
    PrinterSdk.getInstance().printer?.roll?.forEach { println("  paper | ${it.text}") }
    println("Wallpaper.setBrandedWallpaper(\"portrait\") -> ${settled(host.callAsync("Wallpaper", "setBrandedWallpaper", "portrait"))}")
    println("GalmevikSelfUpdater.getInstallInfo() -> ${host.call("GalmevikSelfUpdater", "getInstallInfo")}")
    host.appContext.destroy()
  }
}
