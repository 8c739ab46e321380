/*
 * Exercises the self-updater module from end to end: install info from the shadow package manager,
 * the unknown-sources permission round trip through an activity result, staging an APK from a
 * local HttpServer into an installer session, committing it, and the relaunch notification after
 * the package is replaced. InstallerSession answers each commit at once with a status intent
 * carrying EXTRA_STATUS, so install has settled by the time callAsync has idled the looper. Sizes
 * come back as Doubles, as the JavaScript side sees numbers.
 */
package com.galmevik.selfupdater

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import com.galmevik.ModuleHost
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SelfUpdaterModuleTest.InstallerSession::class])
class SelfUpdaterModuleTest {
  /** Plays the installer's part on commit: Robolectric's own sends no EXTRA_STATUS. */
  @Implements(PackageInstaller.Session::class)
  class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
      // The intent is sent synchronously within commit, carrying the status the test chose and
      // "status N" as its message.
      val result = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "status $status")
      statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null)
    }

    companion object {
      /**
       * Read on each commit; the install tests set it before calling install so that the outcome
       * is the one they chose.
       */
      var status = PackageInstaller.STATUS_SUCCESS
    }
  }

  private val context = RuntimeEnvironment.getApplication()
  private val packageManager = shadowOf(context.packageManager)
  private val host = ModuleHost(SelfUpdaterModule())
  /**
   * 200 000 bytes that count up and wrap every 256.
   */
  private val apk = ByteArray(200_000) { it.toByte() }
  /**
   * Port 0 lets the system pick a free port, which url reads back from server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/app.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { out -> out.write(apk) } }
    // A length of -1 sends the 404 with no body.
    createContext("/missing.apk") { it.sendResponseHeaders(404, -1); it.close() }
    start()
  }

  /**
   * Stopping with a delay of 0 frees the port after each test.
   */
  @After fun stopServer() = server.stop(0)

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  private fun call(function: String, vararg args: Any?) = host.callAsync("GalmevikSelfUpdater", function, *args)

  private fun stagedSession() = host.call("GalmevikSelfUpdater", "getStagedSession") as Map<*, *>?

  private fun sessionIds() = context.packageManager.packageInstaller.mySessions.map { it.sessionId }

  @Test
  fun reportsInstallInfoAndOffersNoSelfUpdateToPlayStoreInstalls() {
    packageManager.setInstallSourceInfo(context.packageName, "com.android.packageinstaller", "com.android.packageinstaller")
    packageManager.setCanRequestPackageInstalls(true)
    val info = host.call("GalmevikSelfUpdater", "getInstallInfo") as Map<*, *>
    assertEquals(listOf("com.android.packageinstaller", true, 1, "1.0.0", true),
        listOf(info["installer"], info["canRequestPackageInstalls"], info["versionCode"], info["versionName"], info["selfUpdateSupported"]))

    packageManager.setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")
    assertEquals(false, (host.call("GalmevikSelfUpdater", "getInstallInfo") as Map<*, *>)["selfUpdateSupported"])
  }

  @Test
  fun requestsInstallPermissionThroughSettingsAndResolvesWithTheGrantOnReturn() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host.appContext.currentActivity = activity
    packageManager.setCanRequestPackageInstalls(false)

    val request = call("requestInstallPermission")
    // The module started the settings screen for a result, and the promise stays pending until
    // that result comes back.
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.action)
    assertEquals(false, request.settled)

    // The grant is switched on before the activity result is delivered, and the promise resolves
    // true; a later call then resolves true as well.
    packageManager.setCanRequestPackageInstalls(true)
    host.appContext.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, null)
    assertEquals(true, request.value)
    assertEquals(true, call("requestInstallPermission").value)
  }

  @Test
  fun requestInstallPermissionRejectsWithoutAnActivity() {
    assertEquals("E_MISSING_ACTIVITY", call("requestInstallPermission").code)
  }

  @Test
  fun stagesTheDownloadWithProgressAndKeepsTheSessionUntilAbandoned() {
    val staged = call("stage", url("/app.apk")).value as Map<*, *>

    // The byte count equals the APK's 200 000, and the last event's body reports bytes equal to
    // total.
    assertEquals(apk.size.toDouble(), staged["bytes"])
    assertEquals(mapOf("bytes" to apk.size.toDouble(), "total" to apk.size.toDouble()), host.events.last().second)
    assertEquals(mapOf("sessionId" to staged["sessionId"], "url" to url("/app.apk")), stagedSession())
    // The staged session stays open in the installer until abandon, which clears both it and the
    // module's record.
    assertEquals(listOf(staged["sessionId"]), sessionIds())

    host.call("GalmevikSelfUpdater", "abandon")
    assertNull(stagedSession())
    assertEquals(emptyList<Int>(), sessionIds())
  }

  @Test
  fun anHttpErrorRejectsStageAndLeavesNothingStaged() {
    assertEquals("E_DOWNLOAD_FAILED", call("stage", url("/missing.apk")).code)
    assertNull(stagedSession())
    assertEquals(emptyList<Int>(), sessionIds())
  }

  @Test
  fun installResolvesOnTheInstallersSuccessAndForgetsTheStagedSession() {
    val sessionId = (call("stage", url("/app.apk")).value as Map<*, *>)["sessionId"]
    InstallerSession.status = PackageInstaller.STATUS_SUCCESS

    val install = call("install", sessionId)

    // Settled with no code means it resolved, since the commit's status intent came back within
    // callAsync's looper idle.
    assertEquals(true, install.settled)
    assertNull(install.code)
    assertNull(stagedSession())
  }

  @Test
  fun installRejectsOnAFailureStatus() {
    val sessionId = (call("stage", url("/app.apk")).value as Map<*, *>)["sessionId"]
    InstallerSession.status = PackageInstaller.STATUS_FAILURE

    assertEquals("E_INSTALL_FAILED", call("install", sessionId).code)
  }

  @Test
  fun notifiesARelaunchOnceUpdatedAndCancelsItInTheForeground() {
    val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.packageName)
    context.sendBroadcast(replaced)
    shadowOf(Looper.getMainLooper()).idle()
    // With no MAIN and LAUNCHER activity in this package, the replace broadcast posts no
    // notification.
    assertNull(notifications.getNotification(RELAUNCH_NOTIFICATION_ID))

    val launcher = ComponentName(context.packageName, "cloud.galmevik.pos.MainActivity")
    packageManager.addActivityIfNotPresent(launcher)
    packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // Once the launcher activity is registered, the same broadcast posts the notification.
    context.sendBroadcast(replaced)
    shadowOf(Looper.getMainLooper()).idle()
    val notification = notifications.getNotification(RELAUNCH_NOTIFICATION_ID)
    assertEquals("Galmevik POS updated", shadowOf(notification).contentTitle)
    // The small icon is a resource that resolves to a drawable in this app.
    assertNotNull(context.getDrawable(notification.smallIcon.resId))

    host.appContext.onActivityEntersForeground()
    assertNull(notifications.getNotification(RELAUNCH_NOTIFICATION_ID))
  }
}
