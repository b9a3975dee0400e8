package android.app.wallpaper;

/**
 * Test-only: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its fields and
 * methods, and android-all 15 lacks it, so WallpaperManager can't load under SDK 35 without it.
 * Nothing on SDK 35 uses it.
 */
public final class WallpaperDescription {
}
