/*
 * Resolves icons per component in a fixed order: cached drawable, then the selected pack's mapped
 * drawable, then the activity icon, then the app icon. The result is clipped to the stored shape
 * and cached. The selected pack's parsed appfilter is kept in memory and reparsed only when the
 * pack changes or clearCache runs. Cached icons keep the pack and shape they were drawn with until
 * clearCache empties the cache.
 */
package com.app.flowlauncher.Customization

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.Utils.UserHandle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.xmlpull.v1.XmlPullParser
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds installed icon packs and gives app icons from the selected pack, clipped to the selected shape.
 */
class IconsHandler(private val context: Context) {
    private val packageManager = context.packageManager
    private val sharedPreferencesHelper = SharedPreferencesHelper(context)
    /**
     * Keyed by component alone, so an entry holds whatever pack and shape were selected when it
     * was drawn.
     */
    private val cache = ConcurrentHashMap<ComponentName, Drawable>()
    /**
     * Names the pack whose mapping is loaded in appFilter; an empty value forces a parse on the
     * next pack lookup.
     */
    private var appFilterPack = ""
    private var appFilter = mapOf<String, String>()

    // Read on each access, so a newly installed pack shows.
    val iconsPacks: Map<String, String>
        get() = listOf(
            "org.adw.launcher.THEMES", "com.gau.go.launcherex.theme",
            "com.novalauncher.THEME", "com.teslacoilsw.launcher.THEME"
        ).flatMap { packageManager.queryIntentActivities(Intent(it), 0) }
            .associate {
                // Maps each pack's package name to its label; a pack answering several of the four
                // actions appears once.
                it.activityInfo.packageName to it.activityInfo.applicationInfo.loadLabel(packageManager).toString()
            }

    /**
     * Shapes one app's icon with an explicit shape, bypassing the selected pack and the cache; an
     * unknown package gives null.
     */
    fun getIconWithAShape(packageName: String, shape: Int): Drawable? = try {
        withShape(packageManager.getApplicationIcon(packageName), shape)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    fun getDrawableIconForPackage(
        packageName: String, userHandle: UserHandle, component: ComponentName
    ): Drawable? {
        cache[component]?.let { return it }
        val pack = sharedPreferencesHelper.selectedIconPack
        // default means no pack. A pack that has no mapping for this component, or whose lookup
        // failed, falls back to the app's own icons.
        val icon = (if (pack != "default") iconFromPack(pack, component) else null) ?: try {
            packageManager.getActivityIcon(component)
        } catch (e: PackageManager.NameNotFoundException) {
            // If the activity itself is not found, the package's application icon is used instead.
            packageManager.getApplicationIcon(packageName)
        }
        return withShape(icon, sharedPreferencesHelper.getIconShape()).also { cache[component] = it }
    }

    fun clearCache() {
        cache.clear()
        appFilterPack = ""
    }

    private fun iconFromPack(pack: String, component: ComponentName): Drawable? = try {
        val res = packageManager.getResourcesForApplication(pack)
        if (appFilterPack != pack) {
            // appfilter maps "ComponentInfo{pkg/cls}" to a drawable name of the pack
            val map = HashMap<String, String>()
            // getIdentifier returns 0 when the pack has no appfilter XML, leaving an empty map, so
            // every lookup in that pack falls back.
            val xmlId = res.getIdentifier("appfilter", "xml", pack)
            if (xmlId != 0) {
                val parser = res.getXml(xmlId)
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    // Only start tags named item are used. Each maps its component attribute to
                    // its drawable attribute, and a later duplicate key replaces the earlier one.
                    if (parser.eventType != XmlPullParser.START_TAG || parser.name != "item") continue
                    val key = parser.getAttributeValue(null, "component")
                    val drawable = parser.getAttributeValue(null, "drawable")
                    if (key != null && drawable != null) map[key] = drawable
                }
            }
            appFilter = map
            appFilterPack = pack
        }
        // The key is built in appfilter's form, e.g. ComponentInfo{com.example/com.example.Main}.
        // The drawable name it maps to is then resolved in the pack, and a name with no resource
        // (id 0) gives null.
        appFilter["ComponentInfo{${component.packageName}/${component.className}}"]
            ?.let { res.getIdentifier(it, "drawable", pack) }
            ?.takeIf { it != 0 }?.let { res.getDrawable(it, null) }
    } catch (e: Exception) {
        // Any failure, such as a pack that is no longer installed, is reported to Crashlytics and
        // treated as having no pack icon.
        FirebaseCrashlytics.getInstance().recordException(e)
        null
    }

    // Shapes: 0 original, 1 circle, 2 rounded square, 3 squircle, 4 teardrop.
    private fun withShape(icon: Drawable, shape: Int): Drawable {
        // Shape 0 and any value outside 1..4 return the icon unchanged and unscaled.
        if (shape !in 1..4) return icon
        // Every shaped icon is rendered into a fixed 192x192 bitmap, whatever the source size.
        val size = 192
        val s = size.toFloat()
        val source = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, size, size)
        icon.draw(Canvas(source))
        // Corner radius: half the size (96) makes the circle and the teardrop, 15% (28.8) the
        // rounded square, and 30% (57.6) the squircle.
        val r = when (shape) {
            1, 4 -> s / 2
            2 -> s * 0.15f
            else -> s * 0.3f
        }
        // Radii pairs run top-left, top-right, bottom-right, bottom-left; for the teardrop only
        // the bottom-right pair is 0, leaving one sharp corner on a circle.
        val radii = floatArrayOf(r, r, r, r, if (shape == 4) 0f else r, if (shape == 4) 0f else r, r, r)
        val path = Path().apply { addRoundRect(RectF(0f, 0f, s, s), radii, Path.Direction.CW) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The shader paints the rendered icon through the path, so pixels outside the rounded
            // shape stay transparent.
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(result).drawPath(path, paint)
        return BitmapDrawable(context.resources, result)
    }
}
