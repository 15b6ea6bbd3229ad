/*
 * Gate screen in front of the hidden-apps area. The PIN entered here is checked against the stored
 * privacy passcode. A correct PIN leads to SecurityQuestionActivity when no recovery question is
 * stored yet, and to HideAppsMainActivity otherwise; a wrong PIN shows an inline error group. A
 * link opens AnswerSecurityQuestionDialog so the user can pass the recovery check and choose a new
 * passcode.
 */
package com.app.flowlauncher.hideApps

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.ActivityEnterPrivacyPasscodeBinding

import javax.inject.Inject

class EnterPrivacyPasscode : BaseActivity() {

    /**
     * This holds the most recently shown dialog; each tap on the link creates a fresh instance and
     * replaces it.
     */
    private var answerDialog: AnswerSecurityQuestionDialog? = null
    private lateinit var binding: ActivityEnterPrivacyPasscodeBinding
    
    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEnterPrivacyPasscodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.choosePrivacyPinView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit hides the wrong-passcode group, so the error only describes the last
                // submitted attempt.
                binding.wrongPassGroup.visibility = View.GONE
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        binding.fabArrow.setOnClickListener {
            // Only exactly four characters are checked against the store; any other length gets a
            // toast.
            if (binding.choosePrivacyPinView.text.toString().length == 4) {
                val code = binding.choosePrivacyPinView.text.toString().toInt()
                if (sharedPreferencesHelper.getPrivacyPasscode() != code) {
                    binding.wrongPassGroup.visibility = View.VISIBLE
                } else {
                    // An empty recovery question sends the user to SecurityQuestionActivity before
                    // the hidden apps can be reached.
                    if (sharedPreferencesHelper.getRecoveryQuestion().isEmpty()) {
                        startActivity(Intent(this, SecurityQuestionActivity::class.java))
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    } else {
                        startActivity(Intent(this, HideAppsMainActivity::class.java))
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
            } else {
                Toast.makeText(this, "Enter a valid 4 digit passcode", Toast.LENGTH_SHORT).show()
            }
        }

        binding.answerSecurityQuestion.setOnClickListener {
            answerDialog = AnswerSecurityQuestionDialog()
            // The dialog is shown with an empty fragment tag.
            answerDialog?.show(supportFragmentManager, "")
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Leaving with back reverses the slide used for forward navigation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
