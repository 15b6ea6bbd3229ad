/*
 * Shows the launcher's settings screen and wires each row to a destination. Most rows open another
 * screen of the app, a system settings page or a web page. Sharing goes through a system chooser,
 * feedback opens a dialog, and rating tries the store app before the web.
 */
package com.app.flowlauncher.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.Customization.CustomizationActivity
import com.app.flowlauncher.databinding.ActivitySettingsBinding
import com.app.flowlauncher.favorites.FavoritesActivity

class SettingsActivity : BaseActivity() {
    private lateinit var binding: ActivitySettingsBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The newline splits the header over two lines.
        binding.settingsHeaderText.header.text = "Launcher\nSettings"

        binding.editFavoritesView.setOnClickListener {
            startActivity(Intent(this, FavoritesActivity::class.java))
        }

        binding.customizationBtn.setOnClickListener {
            startActivity(Intent(this, CustomizationActivity::class.java))
        }
        binding.defaultLauncherView.setOnClickListener {
            // Opens the system screen where the user picks the default home app.
            startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        }

        binding.feedbackView.setOnClickListener {
            // The dialog is shown with an empty tag, so it cannot be found later by tag.
            SupportDialog().show(supportFragmentManager, "")
        }

        binding.shareView.setOnClickListener {
            // A plain-text share. createChooser asks the user each time instead of reusing a
            // default app.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            val shareBody =
                "This app helped me become more productive, focused and helped me complete my daily tasks on time.\n\nhttps://play.google.com/store/apps/details?id=$packageName&hl=en_IN"

            intent.putExtra(Intent.EXTRA_SUBJECT, "Download Flow launcher")
            intent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(intent, "Share via"))
        }

        binding.ratingView.setOnClickListener {
            // Only a store app handles the market scheme. The flags keep the store page out of
            // history and open it as a separate task.
            val uri: Uri = Uri.parse("market://details?id=$packageName")
            val intentURI = Intent(Intent.ACTION_VIEW, uri)
            intentURI.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                startActivity(intentURI)
            } catch (e: ActivityNotFoundException) {
                // When nothing handles the market scheme, the same listing opens as a web page
                // instead.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName&hl=en_IN")
                    )
                )
            }
        }

        // The privacy and other-apps rows hand a web address to whichever app can view it.
        binding.privacyPolicyView.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://privacy.example/privacy.html")
                )
            )
        }
        binding.otherAppsView.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://links.example/other-apps")
                )
            )
        }
    }

}
