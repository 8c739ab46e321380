/*
 * Exposes two async calls to the JS layer through an Expo module. The first picks a bundled PNG by
 * orientation and device size, decodes it, installs it on both home and lock screens, and resolves
 * with the home-screen wallpaper id. The second only reads that id. Both reject with E_NO_CONTEXT
 * when no React context exists. They share only the read-only asset tables in the companion
 * object.
 */
package com.galmevik.nativepos.wallpaper

import android.app.WallpaperManager
import android.graphics.BitmapFactory
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlin.math.abs

/**
 * Applies one of the bundled backgrounds as the device wallpaper and reports a
 * wallpaper id so the JS layer can tell which background is active.
 *
 * The asset closest to the device's desired minimum wallpaper size is chosen
 * for the requested orientation. If the app may not change the wallpaper, the
 * call rejects with `E_WALLPAPER_DENIED`.
 */
class WallpaperModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("Wallpaper")

        AsyncFunction("setBrandedWallpaper") { orientation: String, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.reject("E_NO_CONTEXT", "React context is not available", null)
                return@AsyncFunction
            }

            try {
                val wm = WallpaperManager.getInstance(context)

                // A desired size of zero or less is treated as unknown, and the fallback is the
                // 1080x1920 target.
                val width = wm.desiredMinimumWidth.takeIf { it > 0 } ?: 1080
                val height = wm.desiredMinimumHeight.takeIf { it > 0 } ?: 1920

                val assets = if (orientation == "landscape") LANDSCAPE_ASSETS else PORTRAIT_ASSETS
                // Distance is the sum of width and height differences. For a 1200x2000 portrait
                // target, 1080x1920 scores 120+80=200 and 1440x2560 scores 240+560=800, so the
                // first is chosen. On a tie, the earlier entry in the list wins.
                val asset = (assets.minByOrNull { (_, dims) ->
                    abs(dims.first - width) + abs(dims.second - height)
                } ?: assets.first()).first

                // The stream is closed before decoding is checked. A null bitmap ends up in the
                // generic catch as E_WALLPAPER_FAILED.
                val bitmap = context.assets.open(asset).use { stream ->
                    BitmapFactory.decodeStream(stream)
                } ?: throw IllegalStateException("Failed to decode wallpaper asset: $asset")

                // A null crop hint applies the whole bitmap, and the flags target both screens at
                // once.
                wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK)
                Log.i(TAG, "Set wallpaper from $asset (target ${width}x$height, orientation=$orientation)")
                promise.resolve(currentWallpaperId(wm))
            } catch (e: SecurityException) {
                Log.e(TAG, "Missing SET_WALLPAPER permission or denied by IT policy", e)
                promise.reject("E_WALLPAPER_DENIED", e.message ?: "Wallpaper change denied", e)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set wallpaper", e)
                promise.reject("E_WALLPAPER_FAILED", e.message ?: "Wallpaper change failed", e)
            }
        }

        AsyncFunction("getWallpaperId") { promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.reject("E_NO_CONTEXT", "React context is not available", null)
                return@AsyncFunction
            }
            try {
                promise.resolve(currentWallpaperId(WallpaperManager.getInstance(context)))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read wallpaper id", e)
                promise.resolve(-1)
            }
        }
    }

    /**
     * Reports only the home-screen id, even though both screens are set.
     */
    private fun currentWallpaperId(wm: WallpaperManager): Int = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM)

    companion object {
        private const val TAG = "Wallpaper"

        // Each entry pairs an asset path with its width and height, and those numbers feed the
        // distance comparison.
        private val PORTRAIT_ASSETS = listOf(
            "wallpapers/wallpaper-1080x1920.png" to (1080 to 1920),
            "wallpapers/wallpaper-1440x2560.png" to (1440 to 2560),
            "wallpapers/wallpaper-2160x3840.png" to (2160 to 3840),
        )

        private val LANDSCAPE_ASSETS = listOf(
            "wallpapers/wallpaper-1920x1080.png" to (1920 to 1080),
            "wallpapers/wallpaper-2560x1440.png" to (2560 to 1440),
            "wallpapers/wallpaper-3840x2160.png" to (3840 to 2160),
        )
    }
}
