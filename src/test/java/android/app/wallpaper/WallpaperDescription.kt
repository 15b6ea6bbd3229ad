package android.app.wallpaper

// named by Robolectric 4.18 ShadowWallpaperManager; absent from sdk 35
class WallpaperDescription
