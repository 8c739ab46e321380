/*
 * Sets the branded wallpaper through WallpaperModule with SystemWallpaper standing in for the
 * system service, then reads back the bitmap and id it stored; its @Resetter clears them between
 * tests.
 */
package com.galmevik.nativepos.wallpaper

import com.galmevik.ModuleHost
import com.galmevik.SystemWallpaper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemWallpaper::class])
class WallpaperModuleTest {
  private val host = ModuleHost(WallpaperModule())

  private fun homeSize() = SystemWallpaper.home?.first?.let { "${it.width}x${it.height}" }

  @Test
  fun setsHomeAndLockFromTheAssetNearestTheDesiredSizeAndResolvesTheIdThatGetWallpaperIdReports() {
    SystemWallpaper.desiredWidth = 2000
    SystemWallpaper.desiredHeight = 3600

    val set = host.callAsync("Wallpaper", "setBrandedWallpaper", "portrait")

    // Of the portrait assets, 2160x3840 is the one taken for a wanted 2000x3600; home and lock
    // hold the same bitmap and id.
    assertEquals("2160x3840", homeSize())
    assertEquals(SystemWallpaper.home, SystemWallpaper.lock)
    assertEquals(SystemWallpaper.home?.second, set.value)
    assertEquals(set.value, host.callAsync("Wallpaper", "getWallpaperId").value)
  }

  @Test
  fun landscapeTakesTheLandscapeSetAndAnyOtherOrientationThePortraitSet() {
    host.callAsync("Wallpaper", "setBrandedWallpaper", "landscape")
    assertEquals("1920x1080", homeSize())

    // The match is case-sensitive: "Landscape" takes the portrait 1080x1920.
    host.callAsync("Wallpaper", "setBrandedWallpaper", "Landscape")
    assertEquals("1080x1920", homeSize())
  }
}
