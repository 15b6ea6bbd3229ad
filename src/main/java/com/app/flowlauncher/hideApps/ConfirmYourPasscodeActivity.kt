/*
 * Second step of setting a passcode. It parses the re-typed PIN and compares it with the integer
 * that ChoosePrivacyPasscodeActivity saved. A match goes on to SecurityQuestionActivity and
 * finishes this screen; a mismatch only shows a toast and keeps the user here.
 */
package com.app.flowlauncher.hideApps

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.ActivityConfirmYourPasscodeBinding

import javax.inject.Inject

class ConfirmYourPasscodeActivity : BaseActivity() {
    private lateinit var binding: ActivityConfirmYourPasscodeBinding
    
    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConfirmYourPasscodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.fabArrow.setOnClickListener {
            // An empty or non-numeric entry counts as a mismatch
            val code = binding.choosePrivacyPinView.text.toString().toIntOrNull()
            // The comparison is between integers, so "0123" matches a stored 123. A null from
            // toIntOrNull never equals the stored Int, so that case also ends up in the mismatch
            // branch.
            if (sharedPreferencesHelper.getPrivacyPasscode() != code) {
                Toast.makeText(this, "Passcode doesn't match. Try again", Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Intent(this, SecurityQuestionActivity::class.java))
                // Finishing here means going back from SecurityQuestionActivity does not return to
                // the confirmation step.
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The back transition mirrors the forward slide, so this screen exits to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
