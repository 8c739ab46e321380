package com.galmevik.selfupdater

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * This id is also the PendingIntent request code, so a repeated post replaces both the
 * notification and its intent.
 */
const val RELAUNCH_NOTIFICATION_ID = 24002
private const val CHANNEL_ID = "updates"
private const val CHANNEL_NAME = "Updates"

/**
 * Once the app has been replaced by an update, posts the relaunch notification for the package's
 * launch intent; nothing is posted when the package has none.
 */
class PackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        notifyRelaunch(context, launchIntent)
    }
}

/**
 * Posts a high-priority notification that reopens the app through [launchIntent]
 * after it has been updated.
 */
internal fun notifyRelaunch(context: Context, launchIntent: Intent) {
    val notificationManager =
        context.getSystemService(NotificationManager::class.java) ?: return
    // Creating a channel whose id already exists keeps the existing channel's importance, so
    // calling this on every relaunch is harmless.
    notificationManager.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH),
    )

    // FLAG_UPDATE_CURRENT puts the newest launchIntent extras into the existing PendingIntent.
    // From API 31 a mutability flag is mandatory, so older levels pass 0.
    val pendingIntent = PendingIntent.getActivity(
        context,
        RELAUNCH_NOTIFICATION_ID,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0,
    )

    val appName = context.applicationInfo.loadLabel(context.packageManager)

    val notification = Notification.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_self_update_notification)
        .setContentTitle("$appName updated")
        .setContentText("Tap to reopen.")
        .setContentIntent(pendingIntent)
        .setFullScreenIntent(pendingIntent, true)
        .setAutoCancel(true)
        .setOngoing(false)
        .build()

    notificationManager.notify(RELAUNCH_NOTIFICATION_ID, notification)
}

/** Cancels the relaunch notification. */
fun cancelRelaunchNotification(context: Context) {
    context.getSystemService(NotificationManager::class.java)
        ?.cancel(RELAUNCH_NOTIFICATION_ID)
}
