package com.galmevik.selfupdater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives the installer's status broadcast for a committed session and hands its status (null
 * when the broadcast has none), message and confirmation intent to InstallResultBus.listener.
 */
class InstallResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val status =
        if (intent.hasExtra(PackageInstaller.EXTRA_STATUS)) intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) else null
    InstallResultBus.listener?.invoke(
        status,
        intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
        @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT),
    )
  }
}
