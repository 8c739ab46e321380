package com.galmevik.selfupdater

import android.content.Intent

/**
 * Process-wide holder for the callback that receives install results.
 */
object InstallResultBus {
    /** Callback receiving the raw status, message and intent of an install result. */
    @Volatile var listener: ((status: Int?, message: String?, confirmIntent: Intent?) -> Unit)? = null
}
