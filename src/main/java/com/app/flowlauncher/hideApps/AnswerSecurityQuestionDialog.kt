/*
 * Bottom-sheet dialog that compares a typed answer with the string returned by
 * SharedPreferencesHelper.getRecoveryQuestion. On a match it opens ChoosePrivacyPasscodeActivity
 * and finishes the hosting activity. On a mismatch it shows a wrong-answer label, which any later
 * edit hides again.
 */
package com.app.flowlauncher.hideApps

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.AnswerSecurityDialogBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class AnswerSecurityQuestionDialog : BottomSheetDialogFragment() {
    private lateinit var binding: AnswerSecurityDialogBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = AnswerSecurityDialogBinding.inflate(inflater, container, false)

        binding.recoveryQuestionAnswer.requestFocus()

        binding.saveButton.setOnClickListener {
            // Surrounding whitespace is trimmed before the comparison, so " blue " and "blue" are
            // treated as the same answer.
            val answer = binding.recoveryQuestionAnswer.text?.trim().toString()
            val sharedPreferencesHelper = SharedPreferencesHelper(requireContext())
            
            if (answer == sharedPreferencesHelper.getRecoveryQuestion()) {
                startActivity(Intent(requireContext(), ChoosePrivacyPasscodeActivity::class.java))
                // The host activity is finished here, so going back from the passcode-choosing
                // screen does not land on the screen that opened this dialog.
                activity?.finish()
            } else {
                binding.wrongAnswerTv.visibility = View.VISIBLE
            }
        }

        binding.recoveryQuestionAnswer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Clearing the label on every keystroke keeps the error tied to the last submitted
                // answer only.
                binding.wrongAnswerTv.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A DialogFragment style must be set before its dialog is created, which is why this is
        // done in onCreate and not in onCreateView.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onResume() {
        super.onResume()
        // onCreateView has already run by the time onResume is called, so the lateinit binding is
        // ready when focus is requested again on return to the dialog.
        binding.recoveryQuestionAnswer.requestFocus()
    }
}
