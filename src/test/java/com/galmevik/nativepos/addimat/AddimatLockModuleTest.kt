/*
 * Drives AddimatLockModule through ModuleHost against a lock listed in Robolectric's UsbManager
 * shadow, with LockConnection playing the lock's side of the connection. A test attaches the lock
 * with or without permission, calls start, stop or getDiagnostics, and queues boot-keyboard
 * reports that the module's reader thread takes through bulkTransfer. Events come from that
 * thread, so nextEvent polls host.events instead of idling the looper, while permission and attach
 * changes go through broadcast. The report queue is static, so destroy empties it after each test.
 */
package com.galmevik.nativepos.addimat

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.os.Looper
import com.galmevik.ModuleHost
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddimatLockModuleTest.LockConnection::class])
class AddimatLockModuleTest {
  /**
   * Plays the lock on its connection: Robolectric's bulkTransfer only sends data out. As on the
   * device, an interrupt doesn't cut a read short, and a closed connection fails at once.
   */
  @Implements(UsbDeviceConnection::class)
  class LockConnection : ShadowUsbDeviceConnection() {
    private var closed = false

    @Implementation
    protected fun close() {
      closed = true
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
      // Once close has run, every read fails at once, so a reader left on a closed connection gets
      // -1 instead of the next report.
      if (closed) return -1
      val report = try {
        reports.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
      } catch (_: InterruptedException) {
        Thread.sleep(timeout.toLong())
        null
      } ?: return -1
      // The report fills the start of the buffer and its size is the count read; a null from poll
      // means the timeout passed with nothing queued.
      report.copyInto(buffer)
      return report.size
    }

    companion object {
      /** The boot-keyboard reports that the lock sends, in order. */
      val reports = LinkedBlockingQueue<ByteArray>()
    }
  }

  private val context = RuntimeEnvironment.getApplication()
  private val usb = shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)
  private val host = ModuleHost(AddimatLockModule())
  private val lock: UsbDevice = run {
    // One HID interface with one interrupt endpoint, whose address 0x81 has the IN direction bit
    // set and whose 8-byte packets hold one boot-keyboard report.
    val hid = UsbInterface(0, 0, "keyboard", UsbConstants.USB_CLASS_HID, 1, 1)
    hid.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)))
    val configuration = UsbConfiguration(1, "lock", 0x80, 50).apply { setInterfaces(arrayOf(hid)) }
    UsbDevice.Builder("/dev/bus/usb/001/002", 0x04D8, 0xFEAD, 0, 0, 0, "Addimat", "Lock", "1.0",
        arrayOf(configuration), "0001", false, false, false, false, false)
        .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "0001" })
  }

  @After fun destroy() {
    host.appContext.destroy()
    LockConnection.reports.clear()
  }

  private fun diagnostics() = JSONObject(host.call("AddimatLock", "getDiagnostics") as String)

  private fun broadcast(intent: Intent) {
    // Each broadcast carries the lock as EXTRA_DEVICE, and idling the main looper runs the
    // module's receiver before the test asserts.
    context.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, lock))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Presses and releases each key of [text]; '\n' is Enter. */
  private fun type(text: String) = text.forEach {
    // HID keyboard usage codes: letters from 0x04, '1' to '9' from 0x1E, '0' at 0x27 and Enter at
    // 0x28; 'f' gives 0x04 + 5 = 0x09 and '5' gives 0x1E + 4 = 0x22.
    val usage = when (it) {
      '\n' -> 0x28
      in 'a'..'z' -> 0x04 + (it - 'a')
      '0' -> 0x27
      else -> 0x1E + (it - '1')
    }
    // A press puts the usage in byte 2, the first key slot, and the all-zero report after it
    // releases every key.
    LockConnection.reports += byteArrayOf(0, 0, usage.toByte(), 0, 0, 0, 0, 0)
    LockConnection.reports += ByteArray(8)
  }

  /** Waits for the next event of the lock, and returns it with its body. */
  private fun nextEvent(after: Int): Pair<String, Map<String, Any?>?> {
    val deadline = System.currentTimeMillis() + 5_000
    // Polls every 10 ms for up to five seconds until more than [after] events are in; past the
    // deadline, host.events[after] throws instead of returning.
    while (host.events.size <= after && System.currentTimeMillis() < deadline) Thread.sleep(10)
    return host.events[after]
  }

  private fun lockState(available: Boolean) = "AddimatLock.onLockStateChanged" to mapOf("available" to available)

  @Test
  fun reportsTheLockAndItsConnectionOnceAttachedAndStarted() {
    assertEquals(false, host.call("AddimatLock", "isAvailable"))

    usb.addOrUpdateUsbDevice(lock, true)
    host.call("AddimatLock", "start")

    assertEquals(true, host.call("AddimatLock", "isAvailable"))
    val diagnostics = diagnostics()
    assertEquals(listOf(true, true, lock.deviceName, true),
        listOf(diagnostics["attached"], diagnostics["connected"], diagnostics["deviceName"], diagnostics.isNull("lastError")))
  }

  @Test
  fun startOpensTheLockAndReportsAKeyInsertedThenRemoved() {
    usb.addOrUpdateUsbDevice(lock, true)
    host.call("AddimatLock", "start")
    // The first line, sixteen hex characters then "out", gives onKeyInserted with those sixteen as
    // keyId; the line "out" alone gives onKeyRemoved.
    type("0123456789abcdefout\nout\n")

    assertEquals(lockState(true), nextEvent(0))
    assertEquals("AddimatLock.onKeyInserted" to mapOf("keyId" to "0123456789abcdef"), nextEvent(1))
    assertEquals("AddimatLock.onKeyRemoved" to emptyMap<String, Any>(), nextEvent(2))
  }

  @Test
  fun anyOtherLineGivesNoEventAndAHeldKeyTypesOnce() {
    usb.addOrUpdateUsbDevice(lock, true)
    host.call("AddimatLock", "start")
    // Fifteen hex characters then "out" gives no event; the extra 0x12 report holds 'o' into the
    // first press of the next "out", which still types one 'o', so index 1, after the lock-state
    // event, is onKeyRemoved.
    type("0123456789abcdeout\n")
    LockConnection.reports += byteArrayOf(0, 0, 0x12, 0, 0, 0, 0, 0)
    type("out\n")

    assertEquals("AddimatLock.onKeyRemoved", nextEvent(1).first)
  }

  @Test
  fun stopClosesTheLock() {
    usb.addOrUpdateUsbDevice(lock, true)
    host.call("AddimatLock", "start")
    host.call("AddimatLock", "stop")

    assertEquals(false, diagnostics()["connected"])
  }

  @Test
  fun aRestartWithinTheReadTimeoutLeavesOneReader() {
    usb.addOrUpdateUsbDevice(lock, true)
    // Reader threads from earlier tests in the same JVM may still be alive, so only threads new
    // since this point are counted.
    val earlier = readers()
    host.call("AddimatLock", "start")
    host.call("AddimatLock", "stop")
    host.call("AddimatLock", "start")
    Thread.sleep(600)

    assertEquals(1, (readers() - earlier).size)
  }

  private fun readers() = Thread.getAllStackTraces().keys.filter { it.name == "addimat-lock-reader" }.toSet()

  @Test
  fun startAsksForPermissionAndOpensTheLockWhenTheSystemGrantsIt() {
    // The second argument withholds permission, so start has to ask for it and reports nothing
    // yet.
    usb.addOrUpdateUsbDevice(lock, false)
    host.call("AddimatLock", "start")
    assertTrue(host.events.isEmpty())

    broadcast(Intent("com.galmevik.nativepos.addimat.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))

    assertEquals(listOf(lockState(true)), host.events)
  }

  @Test
  fun aDeniedPermissionReportsTheLockUnavailableWithTheError() {
    usb.addOrUpdateUsbDevice(lock, false)
    host.call("AddimatLock", "start")
    broadcast(Intent("com.galmevik.nativepos.addimat.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))

    assertEquals(listOf(lockState(false)), host.events)
    assertEquals("USB permission denied", diagnostics()["lastError"])
  }

  @Test
  fun attachingTheLockStartsItAndDetachingResetsIt() {
    usb.addOrUpdateUsbDevice(lock, true)
    broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    usb.removeUsbDevice(lock)
    broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))

    assertEquals(listOf(lockState(true), lockState(false)), host.events)
    val diagnostics = diagnostics()
    assertEquals(listOf(false, false, true),
        listOf(diagnostics["attached"], diagnostics["connected"], diagnostics.isNull("deviceName")))
  }
}
