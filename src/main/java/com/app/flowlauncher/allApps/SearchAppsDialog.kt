/*
 * Full-screen search. Each keystroke filters the apps list handed in at construction, and the list
 * is not reloaded while the dialog is open. Results reuse HiddenAppsRecyclerAdapter, whose tap
 * callback launches the app and closes the dialog.
 */
package com.app.flowlauncher.allApps

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.app.flowlauncher.AppInfoModel
import com.app.flowlauncher.R
import com.app.flowlauncher.databinding.DialogSearchAppsBinding
import com.app.flowlauncher.hideApps.HiddenAppsRecyclerAdapter

/**
 * Lists the apps whose label contains the typed text; a tap launches the app. Full screen, in the
 * light app theme so the rows' text stays dark on its background.
 */
class SearchAppsDialog(context: Context, private val apps: List<AppInfoModel>) : Dialog(context, R.style.AppTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogSearchAppsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Starts empty; nothing is listed until text is typed.
        val adapter = HiddenAppsRecyclerAdapter(emptyList()) {
            AppLauncher.launch(context, it)
            // Dismissed after the launch attempt, including when detox refuses the app.
            dismiss()
        }
        binding.searchRecycler.adapter = adapter

        binding.searchEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s?.toString().orEmpty()
                // An empty query shows no rows rather than every app. Matching is case-insensitive
                // substring: "ma" matches both "Maps" and "Gmail".
                adapter.appsList = if (query.isEmpty()) emptyList()
                else apps.filter { it.labelName?.contains(query, ignoreCase = true) == true }
                // Rebinds everything on each keystroke; the list is replaced wholesale.
                adapter.notifyDataSetChanged()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
    }
}
