/*
 * First step of setting a privacy passcode: it reads the PIN field, stores it as an integer
 * through the injected SharedPreferencesHelper, and opens ConfirmYourPasscodeActivity. The
 * activity finishes itself, so going back from the confirmation screen skips this screen. Leaving
 * with back plays the reverse slide animation.
 */
package com.app.flowlauncher.hideApps

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.widget.Toast

import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.ActivityChoosePrivacyPasscodeBinding

import javax.inject.Inject

class ChoosePrivacyPasscodeActivity : BaseActivity() {

    private lateinit var binding: ActivityChoosePrivacyPasscodeBinding
    
    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChoosePrivacyPasscodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.fabArrow.setOnClickListener {
            val code: Editable? = binding.choosePrivacyPinView.text
            // An entry shorter than four characters shows a toast and stores nothing.
            if (code.toString().length < 4) {
                Toast.makeText(this, "Enter a 4 digit passcode", Toast.LENGTH_SHORT).show()
            } else {
                // The passcode is saved as an Int, so a leading zero is dropped: "0123" is stored
                // as 123. The confirm screen also parses its entry to an Int, so typing "0123"
                // there still matches.
                sharedPreferencesHelper.setPrivacyPasscode(Integer.parseInt(code.toString()))
                startActivity(Intent(this, ConfirmYourPasscodeActivity::class.java))
                // The slide pair is applied right after startActivity so the new screen enters
                // from the right.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
