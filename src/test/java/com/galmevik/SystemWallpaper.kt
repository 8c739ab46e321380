package com.galmevik

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Rect
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Plays the system's wallpaper service for WallpaperManager. Robolectric 4.18.1's own
 * ShadowWallpaperManager names an SDK 36 class and can't load on SDK 35, so whatever sets a
 * wallpaper runs with @Config(shadows = [SystemWallpaper::class]).
 */
@Implements(WallpaperManager::class)
class SystemWallpaper {
  @Implementation fun getDesiredMinimumWidth() = desiredWidth

  @Implementation fun getDesiredMinimumHeight() = desiredHeight

  @Implementation
  fun setBitmap(bitmap: Bitmap, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
    val id = ++lastId
    if (which and WallpaperManager.FLAG_SYSTEM != 0) home = bitmap to id
    if (which and WallpaperManager.FLAG_LOCK != 0) lock = bitmap to id
    return id
  }

  @Implementation
  fun getWallpaperId(which: Int) = when (which) {
    WallpaperManager.FLAG_SYSTEM -> home?.second ?: -1
    WallpaperManager.FLAG_LOCK -> lock?.second ?: -1
    else -> -1
  }

  companion object {
    /** The device's wanted wallpaper size; 0 where it gives none. */
    var desiredWidth = 0
    var desiredHeight = 0
    /** The home and lock screens' wallpapers with their ids. */
    var home: Pair<Bitmap, Int>? = null
    var lock: Pair<Bitmap, Int>? = null
    private var lastId = 0

    @Resetter @JvmStatic
    fun reset() {
      desiredWidth = 0
      desiredHeight = 0
      home = null
      lock = null
    }
  }
}
