package com.galmevik.nativepos.addimat

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * USB HID reader for the Addimat lock (Vendor `0x04D8`, Product `0xFEAD`).
 * The lock behaves like a keyboard, so the module claims the device directly
 * via `UsbManager.requestPermission` + `UsbDeviceConnection.claimInterface`
 * and runs its own interrupt-IN loop that assembles keystrokes into lines.
 * A line of 16 hex chars followed by `out` is reported as a key insertion,
 * a bare `out` as a key removal.
 */
class AddimatLockModule : Module() {

  companion object {
    private const val TAG = "AddimatLock"
    private const val ACTION_USB_PERMISSION = "com.galmevik.nativepos.addimat.USB_PERMISSION"

    // USB ids of the Addimat lock.
    private const val VENDOR_ID = 0x04D8
    private const val PRODUCT_ID = 0xFEAD

    private const val EVENT_KEY_INSERTED = "onKeyInserted"
    private const val EVENT_KEY_REMOVED = "onKeyRemoved"
    private const val EVENT_LOCK_STATE = "onLockStateChanged"

    private const val USAGE_ENTER = 0x28
    private const val USAGE_KEYPAD_ENTER = 0x58
    private const val REMOVE_TOKEN = "out"
    /**
     * Anchored at both ends, so only exactly 16 hex chars directly followed by the remove token
     * match. For example "0123456789abcdefout" gives keyId "0123456789abcdef".
     */
    private val INSERT_PATTERN = Regex("^([0-9a-f]{16})$REMOVE_TOKEN$")

    // HID keyboard usage codes → lowercase letters and digits.
    private val USAGE_TO_CHAR: Map<Int, Char> = buildMap {
      for (i in 0x04..0x1D) put(i, ('a' + (i - 0x04)))
      put(0x1E, '1'); put(0x1F, '2'); put(0x20, '3'); put(0x21, '4'); put(0x22, '5')
      put(0x23, '6'); put(0x24, '7'); put(0x25, '8'); put(0x26, '9'); put(0x27, '0')
    }
  }

  private val context: Context? get() = appContext.reactContext
  private val usbManager: UsbManager? get() = context?.getSystemService(Context.USB_SERVICE) as? UsbManager

  private val running = AtomicBoolean(false)
  private var readerThread: Thread? = null
  private var connection: UsbDeviceConnection? = null
  private var usbInterface: UsbInterface? = null
  private var attachedDeviceName: String? = null
  private var lastError: String? = null

  private val lineBuffer = StringBuilder()
  // Usage codes held down in the previous report. A key that appears in a
  // report but wasn't in this set (a "rising edge") triggers a character emit.
  private val pressed = mutableSetOf<Int>()

  private var receiver: BroadcastReceiver? = null

  override fun definition() = ModuleDefinition {
    Name("AddimatLock")

    Events(EVENT_LOCK_STATE, EVENT_KEY_INSERTED, EVENT_KEY_REMOVED)

    // ──────── Functions ────────

    Function("isAvailable") { findLock() != null }

    Function("getDiagnostics") {
      val obj = JSONObject()
      obj.put("attached", findLock() != null)
      obj.put("connected", connection != null)
      // JSONObject.NULL keeps the key present as null instead of omitting it.
      obj.put("deviceName", attachedDeviceName ?: JSONObject.NULL)
      obj.put("lastError", lastError ?: JSONObject.NULL)
      obj.toString()
    }

    Function("start") { start() }
    Function("stop") { stop() }

    // ──────── Lifecycle ────────

    OnCreate {
      registerReceiver()
    }

    OnDestroy {
      stop()
      unregisterReceiver()
    }
  }

  // ── USB lifecycle ───────────────────────────────────────────────────────────

  private fun findLock(): UsbDevice? {
    val mgr = usbManager ?: return null
    return mgr.deviceList.values.firstOrNull {
      it.vendorId == VENDOR_ID && it.productId == PRODUCT_ID
    }
  }

  private fun start() {
    val mgr = usbManager ?: run {
      lastError = "USB service unavailable"
      return
    }
    val device = findLock() ?: run {
      attachedDeviceName = null
      sendLockState(available = false)
      return
    }
    if (mgr.hasPermission(device)) {
      openAndRead(device)
    } else {
      requestPermission(device)
    }
  }

  private fun requestPermission(device: UsbDevice) {
    val ctx = context ?: return
    // From Android 12 a mutability flag is required. FLAG_MUTABLE lets the system add the device
    // and grant extras to the intent.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    } else {
      PendingIntent.FLAG_UPDATE_CURRENT
    }
    val pi = PendingIntent.getBroadcast(
      ctx,
      0,
      Intent(ACTION_USB_PERMISSION).setPackage(ctx.packageName),
      flags
    )
    // Permission response arrives on our BroadcastReceiver → openAndRead.
    usbManager?.requestPermission(device, pi)
  }

  @Synchronized
  private fun openAndRead(device: UsbDevice) {
    // start() and the permission broadcast can both reach here, on different threads; holding the
    // lock, this guard prevents a second open and claim.
    if (connection != null) return // already open
    val mgr = usbManager ?: return

    // Find the HID interface and its interrupt-IN endpoint.
    val iface = (0 until device.interfaceCount)
      .map { device.getInterface(it) }
      .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }
      ?: run {
        lastError = "No HID interface on device"
        return
      }
    val endpoint = (0 until iface.endpointCount)
      .map { iface.getEndpoint(it) }
      .firstOrNull {
        it.direction == UsbConstants.USB_DIR_IN &&
          it.type == UsbConstants.USB_ENDPOINT_XFER_INT
      }
      ?: run {
        lastError = "No interrupt-IN endpoint on HID interface"
        return
      }

    val conn = mgr.openDevice(device) ?: run {
      lastError = "openDevice returned null"
      return
    }
    // force = true lets Android detach a kernel driver bound to the interface. On failure the
    // connection is closed so nothing stays open.
    if (!conn.claimInterface(iface, /* force= */ true)) {
      conn.close()
      lastError = "claimInterface failed"
      return
    }

    connection = conn
    usbInterface = iface
    attachedDeviceName = device.deviceName
    lastError = null
    // Set before the thread starts so the loop's first check passes.
    running.set(true)
    sendLockState(available = true)

    readerThread = Thread({ readLoop(conn, endpoint) }, "addimat-lock-reader").apply {
      isDaemon = true
      start()
    }
  }

  private fun stop() {
    running.set(false)
    // Joined, so the reader has finished with the buffer and set below before they are cleared.
    readerThread?.run { interrupt(); join() }
    readerThread = null
    // Each step skips quietly when nothing is open, so stop() can run repeatedly or before any
    // start.
    usbInterface?.let { connection?.releaseInterface(it) }
    connection?.close()
    connection = null
    usbInterface = null
    // Clearing these keeps a half-typed line or a held key from carrying into the next session.
    lineBuffer.setLength(0)
    pressed.clear()
  }

  // ── Reader loop ─────────────────────────────────────────────────────────────

  private fun readLoop(conn: UsbDeviceConnection, endpoint: UsbEndpoint) {
    // At least 8 bytes, so a full boot report (modifiers, reserved, six codes) fits even when the
    // endpoint reports a smaller max packet size.
    val buf = ByteArray(endpoint.maxPacketSize.coerceAtLeast(8))
    // The loop ends once its own connection is replaced, so a quick restart doesn't revive it.
    while (running.get() && connection === conn) {
      val len = try {
        // The 250 ms timeout returns control to the loop when no data arrives, so a cleared
        // running flag is seen within about one timeout.
        conn.bulkTransfer(endpoint, buf, buf.size, /* timeout = */ 250)
      } catch (e: Exception) {
        lastError = e.message
        return
      }
      if (len < 3) continue // 0/negative = timeout / error, 1–2 bytes is too short for a report
      decodeReport(buf, len)
    }
  }

  // Boot-protocol keyboard report: byte0 = modifiers, byte1 = reserved,
  // bytes 2..n = up to 6 concurrent usage codes. Any usage code present in
  // this frame but not the last one is treated as a fresh keypress.
  private fun decodeReport(buf: ByteArray, len: Int) {
    val current = mutableSetOf<Int>()
    // Only bytes 2..7 can hold usage codes, so anything past byte 8 in a longer packet is ignored.
    // With len 8 the loop reads indices 2 to 7.
    val ceiling = minOf(len, 8)
    for (i in 2 until ceiling) {
      val code = buf[i].toInt() and 0xFF
      if (code == 0) continue
      current.add(code)
    }
    // Rising-edge: emit newly-pressed keys only.
    val newlyPressed = current - pressed
    for (code in newlyPressed) {
      when (code) {
        // Enter ends a line. An empty line, such as from two Enters in a row, is dropped, and
        // codes missing from the map are skipped.
        USAGE_ENTER, USAGE_KEYPAD_ENTER -> {
          val line = lineBuffer.toString()
          lineBuffer.setLength(0)
          if (line.isNotEmpty()) handleLine(line)
        }
        else -> {
          USAGE_TO_CHAR[code]?.let { lineBuffer.append(it) }
        }
      }
    }
    // Replace rather than merge, so a released key drops out and pressing it again counts as a new
    // edge. A repeated character such as "aa" therefore needs a report without that code between
    // the two presses.
    pressed.clear()
    pressed.addAll(current)
  }

  private fun handleLine(rawLine: String) {
    val line = rawLine.trim().lowercase()
    if (line.isEmpty()) return
    val match = INSERT_PATTERN.find(line)
    if (match != null) {
      val keyId = match.groupValues[1]
      sendEvent(EVENT_KEY_INSERTED, mapOf("keyId" to keyId))
    } else if (line == REMOVE_TOKEN) {
      sendEvent(EVENT_KEY_REMOVED, emptyMap<String, Any>())
    } else {
      Log.w(TAG, "Unrecognised line from lock: $line")
    }
  }

  private fun sendLockState(available: Boolean) {
    sendEvent(EVENT_LOCK_STATE, mapOf("available" to available))
  }

  // ── Broadcast receiver ──────────────────────────────────────────────────────

  private fun registerReceiver() {
    val ctx = context ?: return
    if (receiver != null) return
    val r = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        when (action) {
          UsbManager.ACTION_USB_DEVICE_ATTACHED -> start()
          UsbManager.ACTION_USB_DEVICE_DETACHED -> {
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            // A detach without a device extra is treated as the lock, so state is reset rather
            // than left stale.
            val isLock = device == null ||
              (device.vendorId == VENDOR_ID && device.productId == PRODUCT_ID)
            if (isLock) {
              stop()
              attachedDeviceName = null
              sendLockState(available = false)
            }
          }
          ACTION_USB_PERMISSION -> {
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            if (granted) {
              // The device is looked up again instead of read from the intent. If the lock was
              // unplugged meanwhile, nothing is opened.
              findLock()?.let { openAndRead(it) }
            } else {
              lastError = "USB permission denied"
              sendLockState(available = false)
            }
          }
        }
      }
    }
    val filter = IntentFilter().apply {
      addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
      addAction(ACTION_USB_PERMISSION)
    }
    // From Android 13 dynamic receivers must declare export. Not exported still receives system
    // USB broadcasts and this package's own permission intent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ctx.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      ctx.registerReceiver(r, filter)
    }
    receiver = r
  }

  private fun unregisterReceiver() {
    val ctx = context ?: return
    val r = receiver ?: return
    // Unregistering a receiver that is no longer registered throws, and runCatching absorbs that.
    runCatching { ctx.unregisterReceiver(r) }
    receiver = null
  }
}
