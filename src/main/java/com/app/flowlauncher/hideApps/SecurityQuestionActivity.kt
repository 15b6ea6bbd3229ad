/*
 * Saves the answer used for hidden-app recovery through setRecoveryQuestion, then opens
 * HideAppsMainActivity and finishes, so Back does not return to this screen.
 */
package com.app.flowlauncher.hideApps

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.ActivitySecurityQuestionBinding

import javax.inject.Inject

class SecurityQuestionActivity : BaseActivity() {
    private lateinit var binding: ActivitySecurityQuestionBinding

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySecurityQuestionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.saveButton.setOnClickListener {
            // Stored trimmed, as AnswerSecurityQuestionDialog compares a trimmed answer
            val answer = binding.answerEditText.text.toString().trim()
            // An empty or blank answer only shows a toast: nothing is saved and the screen stays
            // open.
            if (answer.isEmpty()) {
                Toast.makeText(this, "Please enter an answer", Toast.LENGTH_SHORT).show()
            } else {
                sharedPreferencesHelper.setRecoveryQuestion(answer)
                startActivity(Intent(this, HideAppsMainActivity::class.java))
                finish()
            }
        }
    }
}
