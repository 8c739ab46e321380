package com.galmevik.selfupdater

private const val PERMISSION_REQUEST_CODE = 24001
private const val PREFS_NAME = "galmevik_self_updater"
private const val KEY_SESSION_ID = "staged_session_id"
private const val KEY_URL = "staged_url"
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
