/*
 * Shows the detox setup screen: a zero state when no apps are saved, or else a card with the app
 * count and an on/off switch, along with links to the app picker, the days-and-time sheet and an
 * explanation screen. The picker is a separate activity, so onResume rereads the saved apps and
 * state each time this screen comes back. The sheet instead reports back through the detox_saved
 * fragment result.
 */
package com.app.flowlauncher.digitalDetox

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.ActivityDigitalDetoxHomeBinding

import javax.inject.Inject

class DigitalDetoxHomeActivity : BaseActivity() {

    private lateinit var binding: ActivityDigitalDetoxHomeBinding

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDigitalDetoxHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.addImageView.setOnClickListener {
            // The add button and the edit link open the same picker, and onResume shows the list
            // it saves.
            startActivity(Intent(this, DigitalDetoxSelectAppsActivity::class.java))
        }

        // An empty saved list shows the zero state and hides the card; one or more saved apps does
        // the reverse.
        binding.detoxZeroState.visibility = if (sharedPreferencesHelper.getDetoxAppsList()
                .isEmpty()
        ) View.VISIBLE else View.GONE
        binding.detoxListCard.root.visibility = if (sharedPreferencesHelper.getDetoxAppsList()
                .isEmpty()
        ) View.GONE else View.VISIBLE

        binding.detoxListCard.editAppsTv.setOnClickListener {
            startActivity(Intent(this, DigitalDetoxSelectAppsActivity::class.java))
        }

        binding.detoxListCard.editDaysTime.setOnClickListener {
            DetoxDaysDialog().show(supportFragmentManager, "")
        }
        // Closing the sheet doesn't resume this screen, so the switch takes the saved state here.
        supportFragmentManager.setFragmentResultListener("detox_saved", this) { _, _ ->
            binding.detoxListCard.digitalDetox.isChecked = sharedPreferencesHelper.getDigitalDetoxState().isEnabled
        }

        binding.seeHowWorks.setOnClickListener {
            startActivity(Intent(this, DetoxPhilosophyActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        binding.detoxZeroState.visibility = if (sharedPreferencesHelper.getDetoxAppsList()
                .isEmpty()
        ) View.VISIBLE else View.GONE
        binding.detoxListCard.root.visibility = if (sharedPreferencesHelper.getDetoxAppsList()
                .isEmpty()
        ) View.GONE else View.VISIBLE

        val detoxAppsList = sharedPreferencesHelper.getDetoxAppsList()
        // For example, three saved apps show "3 Apps".
        binding.detoxListCard.totalAppsTv.text = detoxAppsList.size.toString() + " Apps"

        val digitalDetoxState = sharedPreferencesHelper.getDigitalDetoxState()
        binding.detoxListCard.digitalDetox.isChecked = digitalDetoxState.isEnabled
        // Each toggle saves the stored state with its first property set to isChecked, so days and
        // times saved from the sheet since this resume are kept.
        binding.detoxListCard.digitalDetox.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferencesHelper.setDigitalDetoxState(sharedPreferencesHelper.getDigitalDetoxState().copy(isChecked))
        }
    }
}
