/*
 * Exposes an Expo module that downloads a newer APK of this app into a PackageInstaller session,
 * keeps that session across restarts, and later commits it. JS first calls getInstallInfo to
 * decide whether self-update applies. It then calls requestInstallPermission, which may open
 * system settings and resolve in OnActivityResult. Next, stage streams the download while emitting
 * progress events and saves the session id in SharedPreferences, and getStagedSession can recover
 * it after a restart. Finally, install commits with a broadcast PendingIntent whose outcome comes
 * back through InstallResultBus.listener into onInstallResult. The two promise fields each track
 * one pending call at a time.
 */
package com.galmevik.selfupdater

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.HttpURLConnection
import java.net.URL

/**
 * 64 * 1024 = 65,536-byte buffer.
 */
private const val BUFFER_SIZE = 64 * 1024

/**
 * Package name of the Google Play Store app.
 */
private const val PLAY_STORE_PACKAGE = "com.android.vending"

/** Minimum interval between progress events. */
private const val PROGRESS_INTERVAL_MS = 250L

/** APK self-updater. */
class SelfUpdaterModule : Module() {
  /**
   * Set by install and cleared on success, rejection or commit failure, always together with
   * InstallResultBus.listener.
   */
  private var installPromise: Promise? = null
  /**
   * Settled in OnActivityResult once the settings screen returns.
   */
  private var permissionPromise: Promise? = null

  override fun definition() = ModuleDefinition {
    Name("GalmevikSelfUpdater")

    Events("progress")

    Function("getInstallInfo") {
      val pm = context.packageManager
      val pkg = context.packageName
      val info = pm.getPackageInfo(pkg, 0)
      // May be null. In that case selfUpdateSupported depends only on the declared permission,
      // since null never equals the store package name.
      val installer =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(pkg).installingPackageName
          } else {
            @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
          }
      val declared = declaresInstallPermission()
      mapOf(
          "installer" to installer,
          "canRequestPackageInstalls" to (declared && pm.canRequestPackageInstalls()),
          "versionCode" to
              (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
              else @Suppress("DEPRECATION") info.versionCode),
          "versionName" to (info.versionName ?: ""),
          "sdkInt" to Build.VERSION.SDK_INT,
          // Not offered for Play Store installs.
          "selfUpdateSupported" to (declared && installer != PLAY_STORE_PACKAGE),
      )
    }

    // Resolves false at once without the manifest permission and true if already granted.
    // Otherwise it opens the per-app unknown-sources settings page and resolves later.
    AsyncFunction("requestInstallPermission") { promise: Promise ->
      if (!declaresInstallPermission()) {
        promise.resolve(false)
        return@AsyncFunction
      }
      val pm = context.packageManager
      if (pm.canRequestPackageInstalls()) {
        promise.resolve(true)
        return@AsyncFunction
      }
      val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
      // An earlier unsettled request is resolved false before being replaced, so its caller does
      // not wait forever.
      permissionPromise?.resolve(false)
      permissionPromise = promise
      val intent =
          Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:${context.packageName}"),
          )
      // The activity's result code is not used; OnActivityResult re-reads the actual grant
      // instead.
      activity.startActivityForResult(intent, REQUEST_INSTALL_PERMISSION)
    }.runOnQueue(Queues.MAIN)

    OnActivityResult { _, payload ->
      if (payload.requestCode == REQUEST_INSTALL_PERMISSION) {
        permissionPromise?.resolve(context.packageManager.canRequestPackageInstalls())
        permissionPromise = null
      }
    }

    /**
     * Downloads [url] into a fresh PackageInstaller session without committing it.
     * The session id is persisted so [getStagedSession] can find it after an app restart.
     */
    AsyncFunction("stage") { url: String -> stage(url) }

    /**
     * Returns `{ sessionId, url }` if a previously staged session is still alive,
     * else null (and clears the stale prefs).
     */
    Function("getStagedSession") {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val id = prefs.getInt(KEY_SESSION_ID, -1)
      val url = prefs.getString(KEY_URL, null)
      if (id < 0 || url == null) {
        return@Function null
      }
      val pi = context.packageManager.packageInstaller
      val stillAlive = pi.mySessions.any { it.sessionId == id }
      if (!stillAlive) {
        clearStagedSession()
        return@Function null
      }
      mapOf("sessionId" to id, "url" to url)
    }

    /**
     * Commits the staged session. Resolves once the install has succeeded, launching
     * the system confirm screen if one is asked for. Rejects otherwise.
     */
    AsyncFunction("install") { sessionId: Int, promise: Promise ->
      installPromise = promise
      // Routes status broadcasts into this module. Every path that settles installPromise also
      // clears this listener.
      InstallResultBus.listener =
          { status, message, userIntent ->
            onInstallResult(status, message, userIntent)
          }
      // On Android 12+ the PendingIntent must be mutable so the system can add the install status
      // extras to the broadcast.
      val flags =
          PendingIntent.FLAG_UPDATE_CURRENT or
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
              else 0
      // Using sessionId as the request code gives each session its own PendingIntent, and
      // FLAG_UPDATE_CURRENT refreshes an existing one.
      val statusIntent =
          PendingIntent.getBroadcast(
              context,
              sessionId,
              Intent(context, InstallResultReceiver::class.java),
              flags,
          )
      try {
        val session = context.packageManager.packageInstaller.openSession(sessionId)
        // commit returns immediately, so the promise settles only when a status broadcast reaches
        // onInstallResult.
        session.use { it.commit(statusIntent.intentSender) }
      } catch (e: Exception) {
        // Clearing state before rejecting means no later broadcast can settle this
        // already-rejected call.
        installPromise = null
        InstallResultBus.listener = null
        promise.reject(CodedException("E_COMMIT_FAILED", e.message ?: "Could not commit the install session", e))
      }
    }.runOnQueue(Queues.MAIN)

    Function("abandon") {
      // Abandons every session this app owns, not only the one saved in prefs.
      abandonOwnSessions()
      clearStagedSession()
    }

    OnActivityEntersForeground {
      // Dismiss any pending relaunch notification.
      appContext.reactContext?.let { cancelRelaunchNotification(it) }
    }

    OnDestroy {
      InstallResultBus.listener = null
    }
  }

  /**
   * Throws once the React context is gone, so every helper below fails instead of using a dead
   * context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private fun declaresInstallPermission(): Boolean {
    val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
    // A null requested-permissions list yields false.
    return info.requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true
  }

  /**
   * Clears any earlier session and prefs, downloads over HTTP into a new session, and saves the id
   * only after a complete write. It returns the id and byte count.
   */
  private fun stage(url: String): Map<String, Any> {
    val pi = context.packageManager.packageInstaller
    // A stale session from a previous attempt would otherwise linger.
    abandonOwnSessions()
    clearStagedSession()

    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 30_000
    connection.readTimeout = 60_000
    connection.instanceFollowRedirects = true
    try {
      connection.connect()
      // A 404, for example, throws here before any session exists, so there is nothing to abandon.
      if (connection.responseCode !in 200..299) {
        throw CodedException("E_DOWNLOAD_FAILED", "APK download failed with HTTP ${connection.responseCode}", null)
      }
      // This is -1 when the server sends no length. Then setSize is skipped, openWrite gets an
      // unknown length, and progress events report total -1.
      val total = connection.contentLengthLong

      val params =
          PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            if (total > 0) setSize(total)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              // Asks for an install without a confirmation screen. If the system still wants one,
              // onInstallResult sees STATUS_PENDING_USER_ACTION.
              setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
          }
      val sessionId = pi.createSession(params)
      var written = 0L
      try {
        pi.openSession(sessionId).use { session ->
          session.openWrite("base.apk", 0, total).use { out ->
            val buf = ByteArray(BUFFER_SIZE)
            var lastReport = 0L
            while (true) {
              val n = connection.inputStream.read(buf)
              // read returns -1 at end of stream, which ends the loop.
              if (n < 0) break
              out.write(buf, 0, n)
              written += n
              val now = System.currentTimeMillis()
              // Throttles progress to one event per 250 ms. The first chunk always reports because
              // lastReport starts at 0. For example, chunks at t, t+100 and t+300 report at t and
              // t+300 only.
              if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                lastReport = now
                sendEvent("progress", mapOf("bytes" to written.toDouble(), "total" to total.toDouble()))
              }
            }
            // Flushes written bytes to disk before the stream and session close.
            session.fsync(out)
          }
        }
      } catch (e: Exception) {
        // A failure to abandon is swallowed so the original download or write error is what
        // propagates.
        runCatching { pi.abandonSession(sessionId) }
        throw e
      }

      // Saved only after the full write, so getStagedSession never points at a partly written
      // session.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
          .putInt(KEY_SESSION_ID, sessionId)
          .putString(KEY_URL, url)
          .apply()
      // This final event reports the full byte count even if the last chunk's event was throttled
      // away.
      sendEvent("progress", mapOf("bytes" to written.toDouble(), "total" to total.toDouble()))
      return mapOf("sessionId" to sessionId, "bytes" to written.toDouble())
    } finally {
      // Runs on every path, including the HTTP status error.
      connection.disconnect()
    }
  }

  private fun onInstallResult(status: Int?, message: String?, userIntent: Intent?) {
    when (status) {
      PackageInstaller.STATUS_SUCCESS -> {
        clearStagedSession()
        installPromise?.resolve(null)
        installPromise = null
        InstallResultBus.listener = null
      }
      // The promise stays pending here. After the user answers the confirm screen, the session's
      // next status arrives through the same broadcast.
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        val activity = appContext.currentActivity
        if (activity != null && userIntent != null) {
          activity.startActivity(userIntent)
        } else {
          rejectInstall(
              "E_USER_ACTION_REQUIRED",
              message ?: "The system asked for confirmation but no activity was available",
          )
        }
      }
      else -> {
        // Any other status counts as failure, and the saved session reference is dropped.
        clearStagedSession()
        rejectInstall("E_INSTALL_FAILED", message ?: "Install failed with status $status")
      }
    }
  }

  private fun rejectInstall(code: String, message: String) {
    installPromise?.reject(CodedException(code, message, null))
    installPromise = null
    InstallResultBus.listener = null
  }

  private fun abandonOwnSessions() {
    val pi = context.packageManager.packageInstaller
    for (session in pi.mySessions) {
      // runCatching keeps one failed abandon from stopping the rest.
      runCatching { pi.abandonSession(session.sessionId) }
    }
  }

  private fun clearStagedSession() {
    context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .remove(KEY_SESSION_ID)
        .remove(KEY_URL)
        .apply()
  }

  private companion object {
    const val PREFS = "galmevik_self_updater"
    const val KEY_SESSION_ID = "staged_session_id"
    const val KEY_URL = "staged_url"
    /**
     * Matches the settings screen's result in OnActivityResult.
     */
    const val REQUEST_INSTALL_PERMISSION = 24001
  }
}
