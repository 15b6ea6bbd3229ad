/*
 * Lets the user choose a wallpaper category and set one of its bundled images as the device
 * wallpaper. A category tap calls back with the name, and the grid adapter's list is swapped in
 * place. selectedCategory chooses which grid shows on create. A tapped image is rendered into a
 * bitmap the size of the display and handed to WallpaperManager.
 */
package com.app.flowlauncher.wallpaper

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.R
import com.app.flowlauncher.databinding.ActivityWallpaperBinding
import com.app.flowlauncher.databinding.WallpaperItemBinding
import com.google.firebase.crashlytics.FirebaseCrashlytics

// Shared with WallCategoriesAdapter: the highlighted category row and its name.
var selectedItem = 0
var selectedCategory = "Nature"

/**
 * Wallpaper categories and a grid of that category's wallpapers; a tap sets the device wallpaper.
 */
class WallpaperActivity : AppCompatActivity() {
    private lateinit var binding: ActivityWallpaperBinding
    /**
     * Maps category names to drawable ids. mapOf keeps insertion order, which fixes the category
     * row order; an unknown name gives an empty grid through orEmpty.
     */
    private val wallpapers = mapOf(
        "Nature" to listOf(R.drawable.wall_nature_1, R.drawable.wall_nature_2),
        "Abstract" to listOf(R.drawable.wall_abstract_1, R.drawable.wall_abstract_2),
        "Minimal" to listOf(R.drawable.wall_minimal_1, R.drawable.wall_minimal_2)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWallpaperBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Starts on whatever selectedCategory holds; being top-level, that value outlives this
        // activity.
        val wallpaperAdapter = WallpaperAdapter(wallpapers[selectedCategory].orEmpty()) { setWallpaper(it) }
        binding.wallpaperRecycler.adapter = wallpaperAdapter
        binding.categoriesRecycler.adapter = WallCategoriesAdapter(wallpapers.keys.toList()) {
            // The list is replaced in place, so a full notify is needed to redraw every cell.
            wallpaperAdapter.wallpapers = wallpapers[it].orEmpty()
            wallpaperAdapter.notifyDataSetChanged()
        }
    }

    private fun setWallpaper(drawableRes: Int) {
        val metrics = resources.displayMetrics
        // The drawable is stretched to the display's full pixel width and height.
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val drawable = ContextCompat.getDrawable(this, drawableRes)!!
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        try {
            // setBitmap can throw, for example an IOException or SecurityException. Failures are
            // only recorded, so the toast appears only on success.
            WallpaperManager.getInstance(this).setBitmap(bitmap)
            Toast.makeText(this, "Wallpaper set", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}

class WallpaperAdapter(var wallpapers: List<Int>, val clickListener: (Int) -> Unit) :
    RecyclerView.Adapter<WallpaperAdapter.ViewHolder>() {

    inner class ViewHolder(val binding: WallpaperItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(WallpaperItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.root.setImageResource(wallpapers[position])
        // The position captured at bind stays valid because every list swap is followed by
        // notifyDataSetChanged.
        holder.binding.root.setOnClickListener { clickListener(wallpapers[position]) }
    }

    override fun getItemCount(): Int {
        return wallpapers.size
    }
}
